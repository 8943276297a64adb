/*
 * Serves a GET endpoint that returns the storage regions for a provider as an object whose
 * "regions" key holds an array of region name strings. The provider path segment, matched without
 * regard to case, picks the source. "IBM" fetches an endpoints document over REST and flattens it,
 * "Amazon" lists the object storage SDK's region enum, and any other value gives an empty array.
 */
package com.ibm.bi.cos.resources;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.cloud.objectstorage.regions.Regions;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

/**
 * Provide regions as JSON array of Strings
 */
@Path("regions")
public class COSRegionsResource extends COSBaseResource {
	
    private static final String REGIONS = "regions";
	/**
	 * Read through get() on each IBM request, so the currently configured URL is used, and the
	 * default applies when COS.IBMEndpointsURL is not set.
	 */
	private static DynamicStringProperty ibmEndpointsURL =
			ConfigurationPropertyFactory
					.getInstance()
					.getStringProperty("COS.IBMEndpointsURL",
							"https://control.cloud-object-storage.cloud.ibm.com/v2/endpoints");
	
	@GET
	@Path("{provider}")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonObject regions(@PathParam("provider") String provider) throws IOException {
		if (StringUtils.equalsIgnoreCase("IBM", provider)) {
			return getIBMRegions();
		} else if (StringUtils.equalsIgnoreCase("Amazon", provider)) {
			return getAmazonRegions();
		} else {
			return new JsonObject().set(REGIONS, new JsonArray());
		}
	}

	private JsonObject getIBMRegions() throws IOException {
		JsonArray ibm = new JsonArray();
		try (RESTClient client = RESTClientFactory.getInstance().getClient(httpServletRequest)) {
	    	JsonObject endpoints = client.getResource(ibmEndpointsURL.get(), MediaType.APPLICATION_JSON).getObject("service-endpoints");
	    	ibm = transform(endpoints);
		}
		return new JsonObject().set(REGIONS, ibm);
	}

	/**
	 * Each top-level key of endpoints is a region group whose own keys are region names, appended
	 * group by group; e.g. {"g1":{"r1":..,"r2":..},"g2":{"r3":..}} gives ["r1","r2","r3"], in
	 * key-set order.
	 */
	JsonArray transform(JsonObject endpoints) {
		JsonArray regions = new JsonArray();
		endpoints.keySet().forEach(regionGroup->{
			// the keys of each region group are the region names
			JsonObject o = endpoints.getObject(regionGroup);
			regions.addAll(o.keySet());
		});
		return regions;
	}

	private JsonObject getAmazonRegions() {
		JsonArray regions = new JsonArray();
		for (Regions region : Regions.values()) {
			regions.add(region.getName());
		}
		return new JsonObject().set(REGIONS, regions);
	}
}
