/*
 * Maps a user's capability names to a license tier. Four static capability lists are ordered from
 * Information Distribution up to Analytics Administrator. calculateLicenseLevel walks those lists
 * from the top down and picks the first tier whose list names any of the user's capabilities. The
 * chosen index then selects the matching id and display name from the two parallel string arrays.
 * getLicenseCapabilties exposes the capability lists in that same order, and all state is static
 * and fixed when the class loads.
 */
package com.ibm.bi.admin.resources.account.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

public class LicenseUtils {
	/**
	 * Parallel to licenseKeys: the same index gives a license's id here and its display name
	 * there, and indices 0 to 3 line up with licenseCapabilities.
	 */
	private static final String[] licenseIDs = new String[] { "infoLicense", "userLicense", "explorerLicense", "adminLicense", "archLicense"};
	private static final String[] licenseKeys = new String[] { "Information Distribution", "Analytics User", "Analytics Explorer", "Analytics Administrator", "Forward Looking Analytics Architect" };
	private static final JsonArray CAPABILITIES_FOR_ANALYTICS_ADMINISTRATOR = new JsonArray(
			new Object[] {
				"canUseAdministrationPortal",
				"canUseAdaptiveAnalyticsAdministration",
				"canUseContentStoreTool",
				"canUseServerAdministrationTool",
				"canUseControllerAdministration",
				"canUseDataSourcesTool",
				"canUseDistributionListsAndContactsTool",
				"canUseMetricsManagerAdministration",
				"canUseMobileAdministration",
				"canUseMyDataSetsAdministration",
				"canUsePlanningAdministration",
				"canUsePowerPlayAdministration",
				"canUsePrintersTool",
				"canUseQueryServiceTool",
				"canUseMonitorActivityTool",
				"canUseCapabilitiesTool",
				"canUsePortalAdministrationTool",
				"canUseUsersGroupsAndRolesTool",
			});
	private static final JsonArray CAPABILITIES_FOR_ANALYTICS_EXPLORER = new JsonArray(new Object[] { "canUseMetricStudio", "canUseMetricStudioEditView" });
	private static final JsonArray CAPABILITIES_FOR_ANALYTICS_USER = new JsonArray(
			new Object[] { 
				"canUseReportStudio",
				"canUseExternalData",
				"canUseBursting",
				"canUseReportStudioFileManagement",
				"canUseHTML",
				"canUseUserDefinedSQL",
				"canUseNorbeviaInsight",
				"canUseEventStudio",
				"canUseQueryStudio",
				"canUseQueryStudioAdvancedMode",
				"canUseQueryStudioFileManagement",
				"canUseAnalysisStudio",
				});
	private static final JsonArray CAPABILITIES_FOR_INFORMATION_DISTRIBUTION = new JsonArray(new Object[] {
				"canCollaborate",
				"canCreateSnapshots",
				"canGenerateCSVOutput",
				"canGeneratePDFOutput",
				"canGenerateXLSOutput",
				"canGenerateXMLOutput",
				"canImportRelationalMetadata",
				"canLaunchCollaborationTools",
				"canManageContent",
				"canReceiveDetailedErrors",
				"canUpdateRepositoryRules",
				"canUploadFiles",
				"canUseAdaptiveAnalytics",
				"canUseAdvancedDashboardFeatures",
				"canUseNorbeviaViewer",
				"canUseNorbeviaViewerContextMenu",
				"canUseNorbeviaViewerRunWithOptions",
				"canUseNorbeviaViewerSelection",
				"canUseNorbeviaViewerToolbar",
				"canUseCollaborationFeatures",
				"canUseConditionalSubscriptions",
				"canUseControllerStudio",
				"canUseDashboardViewer",
				"canUseDataManager",
				"canUseDrillThroughAssistant",
				"canUseGlossary",
				"canUseIndexSearch",
				"canUseInteractiveDashboard",
				"canUseInteractiveDashboardFeatures",
				"canUseLineage",
				"canUseMobileService",
				"canUseMyDataSets",
				"canUseObjectCapabilities",
				"canUsePersonalDataSourceCredentials",
				"canUsePlanningContributor",
				"canUsePowerPlay",
				"canUseRepository",
				"canUseScheduling",
				"canUseSchedulingByDay",
				"canUseSchedulingByHour",
				"canUseSchedulingByMinute",
				"canUseSchedulingByMonth",
				"canUseSchedulingByTrigger",
				"canUseSchedulingByWeek",
				"canUseSchedulingByYear",
				"canUseSchedulingPriority",
				"canUseSelfServicePackageWizard",
				"canUseShowHiddenObjectsPreference",
				"canUseSpecifications",
				"canUseWebBasedModeling",
				"canViewContentInRepository",
				});
	/**
	 * Order is the tier order, lowest first; calculateLicenseLevel relies on it, treating a higher
	 * index as a higher license.
	 */
	private static final JsonArray[] licenseCapabilities = new JsonArray[] { CAPABILITIES_FOR_INFORMATION_DISTRIBUTION, CAPABILITIES_FOR_ANALYTICS_USER, CAPABILITIES_FOR_ANALYTICS_EXPLORER, CAPABILITIES_FOR_ANALYTICS_ADMINISTRATOR };
	
	public static JsonArray[] getLicenseCapabilties() {
		return licenseCapabilities;
	}
	
	public static JsonObject calculateLicenseLevel(JsonArray capabilities) {
		/*
		Returns the highest license level (checked from the top level down) whose
		capability list contains the "userCapability" of any of the given capabilities.
		Falls back to Information Distribution when nothing matches.
		 */
		
		if (capabilities == null || capabilities.isEmpty()) {
			// An absent or empty list yields an object keyed by the license id with its name as
			// value, {"infoLicense": "Information Distribution"}, not the {"license": {...}} shape
			// built at the end of the method.
			JsonObject retJson = new JsonObject();
			retJson.put(licenseIDs[0], licenseKeys[0]);
			return retJson;
		} 
		
		// -1 marks no match yet; any match sets a value of at least 1 because the loop below never
		// checks index 0.
		int level = -1;
		// Runs from the highest tier (3, Administrator) down to 1, and Information Distribution is
		// not searched because it is the fallback. Example: capabilities naming canUseMetricStudio
		// and canUseReportStudio match nothing at i=3, then match Explorer at i=2, giving
		// explorerLicense.
		for (int i=licenseCapabilities.length-1;i>0;i--) {
			for (int j=0;j<capabilities.size();j++) {
				// Each entry must be a JsonObject or the cast throws ClassCastException; its
				// userCapability value is the name looked up in the tier's list.
				JsonObject capability = (JsonObject)capabilities.get(j);
				Object capName = capability.get("userCapability");
				if (licenseCapabilities[i].contains(capName)) {
					level = i;
					// One matching capability settles this tier; the outer break then stops lower
					// tiers from being checked.
					break;
				}	
			}
			
			if (level > 0) {
				break;
			}
		}
		
		// No capability matched tiers 1 to 3, for example a list holding only canCollaborate, so
		// the result falls to index 0, Information Distribution.
		if (level < 0) {
			level = 0;
		}
		
		// Result shape is {"license": {"id": ..., "name": ...}}, both values taken from the same
		// index.
		JsonObject licenseInfo = new JsonObject();
		licenseInfo.put("id", licenseIDs[level]);
		licenseInfo.put("name", licenseKeys[level]);
		JsonObject retJson = new JsonObject();
		retJson.put("license", licenseInfo);

		return retJson;
	}
}
