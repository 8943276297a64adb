/*
 * Builds metadata request documents as XML text for one model connection. The constructor fixes an
 * escaped locale and a start-path attribute chosen by the cached flag. Both public builders clear
 * and refill one shared StringBuilder, so each call returns the same object and overwrites the
 * text that the previous call returned. buildFullSpec puts a fixed sequence of Metadata and
 * Functions blocks inside one metadataRequest element, optionally preceded by the cube update-time
 * block. buildCubeSpec puts only that update-time block inside the element.
 */
package com.ibm.bi.report.handler.getmodelroot;

import org.apache.commons.lang.StringEscapeUtils;

public class MetadataSpecificationBuilder {

	/**
	 * Kept unescaped. Each build escapes it when writing it into the connection attribute, so the
	 * stored value can be any raw path.
	 */
	private String modelPath = null;
	private String startAtPath = null;
	/**
	 * Already XML-escaped, so every block helper inserts it without escaping again. A null locale
	 * stays null after escapeXml, and string concatenation then writes authoringLocale="null".
	 */
	private String locale = null;
	/**
	 * Only buildMetadataChildren and buildParameterMap write this value, as Depth="2". The other
	 * Metadata blocks send an empty Depth attribute.
	 */
	private final long depth = 2;
	/**
	 * The one buffer that every build writes into. Callers receive this instance rather than a
	 * copy.
	 */
	private StringBuilder sb = null;
	
	/**
	 * The cached flag only decides whether startAtPath is empty. The locale is escaped once here,
	 * while the model path is escaped on every build.
	 */
	public MetadataSpecificationBuilder(String modelPath,boolean cached, String locale){
		this.modelPath = modelPath;
		this.locale = StringEscapeUtils.escapeXml(locale);
		// When not cached, request with an empty start_atPath to get the metadata tree instead of fetching nodes individually.
		startAtPath = (cached)?"":"start_atPath=\"\" ";
		// Allocated once per builder. Later builds reset its length instead of creating a new
		// buffer, so text already returned to a caller changes on the next build.
		sb = new StringBuilder();
	}
	
	/**
	 * Returns the shared buffer holding one metadataRequest element. With cubeInfo true, the
	 * update-time Metadata block comes first, followed by seven more blocks in the fixed order
	 * below.
	 */
	public StringBuilder buildFullSpec(boolean cubeInfo){
		// Without this reset, a second call would append a new metadataRequest after the previous
		// closing tag, leaving two root elements in one buffer.
		sb.setLength(0);
		// Escaping keeps a quote or ampersand in the path from ending the attribute. For example,
		// a path holding " becomes &quot;.
		sb.append("<metadataRequest connection=\""+StringEscapeUtils.escapeXml(modelPath)+"\">");
		// When cubeInfo is false, the cube timestamps are not requested at all. The member tree
		// block still asks for the same two update-time properties among its own.
		if(cubeInfo){
			buildUpdateTime(sb);
		}
		// Depth is empty and startAtPath comes from the constructor. This block asks for the
		// widest set of properties: data source, dimension, hierarchy, calculation and package
		// attributes.
		buildMemberTreeMetadata(sb);
		
		// get operators
		buildOperations(sb);
		
		// get namespace nodes with their first-level model objects 
		buildMetadataChildren(sb);
		
		// get pseudo functions for Query tabular and crosstab
		buildQueryFunctions(sb);
		
		// get pseudo functions for Report
		buildReportFunctions(sb);
		
		// Adds the Functions block whose only constraint is the macro context.
		buildMacroFunctions(sb);
		// get parameter map
		buildParameterMap(sb);
		// The closing tag must follow every block, so any new block helper has to be called before
		// this line.
		sb.append("</metadataRequest>");
		return sb;
	}
	
	/**
	 * Produces a smaller request holding only the update-time block. It resets the same shared
	 * buffer as buildFullSpec, so it overwrites a full spec built earlier.
	 */
	public StringBuilder buildCubeSpec(){
		sb.setLength(0);
		sb.append("<metadataRequest connection=\""+StringEscapeUtils.escapeXml(modelPath)+"\">");
		// Called unconditionally here, whereas buildFullSpec adds this block only on request.
		buildUpdateTime(sb);
		sb.append("</metadataRequest>");
		return sb;
	}
	
	
	/**
	 * Appends one Metadata block that asks for the data source node and its cube data and schema
	 * update timestamps. Its Depth attribute is empty.
	 */
	private void buildUpdateTime(StringBuilder sb){
		sb.append("<Metadata authoringLocale=\""+locale+"\" xml:lang=\"\" Depth=\"\" ");
		// When not cached, startAtPath ends with a space, and the next literal starts directly
		// with no_collections. That trailing space is what separates the two attributes. For
		// example, Depth="" start_atPath="" no_collections="1". When cached, the space after
		// Depth="" from the previous line serves instead.
		sb.append(startAtPath);
		sb.append("no_collections=\"1\" _enumLabels=\"1\">");		
	
		sb.append("<Properties>");
		sb.append("<Property name=\"./dataSource\"/>");
		sb.append("<Property name=\"dataSource/@cubeDataUpdatedOn\"/>");
		sb.append("<Property name=\"dataSource/@cubeSchemaUpdatedOn\"/>");
		sb.append("</Properties>");
		sb.append("</Metadata>");
	}
	
	private void buildMemberTreeMetadata(StringBuilder sb){
		sb.append("<Metadata authoringLocale=\""+locale+"\" xml:lang=\"\" Depth=\"\" ");
		// This block uses the same attribute splicing as buildUpdateTime, so the trailing space in
		// startAtPath carries the same requirement here.
		sb.append(startAtPath);
		sb.append("no_collections=\"1\" _enumLabels=\"1\">");		
	
		sb.append("<Properties>");
		sb.append("<Property name=\"/@modelSearchPath\"/>");
		sb.append("<Property name=\"*/@name\"/>");
		sb.append("<Property name=\"*/@isNamespace\"/>");
		sb.append("<Property name=\"*/@screenTip\"/>");
		sb.append("<Property name=\"*/@hierarchies\"/>");
		sb.append("<Property name=\"*/@dimensions\"/>");
		sb.append("<Property name=\"*/@_ref\"/>");
		sb.append("<Property name=\"*/@_path\"/>");
		sb.append("<Property name=\"*/@usage\"/>"); 
		sb.append("<Property name=\"*/@description\"/>");
		sb.append("<Property name=\"./dataSource\"/>");
		sb.append("<Property name=\"dataSource/@cubeDescription\"/>");
		sb.append("<Property name=\"dataSource/@cubePath\"/>");
		sb.append("<Property name=\"dataSource/@cubeCreatedOn\"/>");
		sb.append("<Property name=\"dataSource/@cubeDataUpdatedOn\"/>");
		sb.append("<Property name=\"dataSource/@cubeSchemaUpdatedOn\"/>");
		sb.append("<Property name=\"dataSource/@cubeIsOptimized\"/>");
		sb.append("<Property name=\"dataSource/@cubeDefaultMeasure\"/>");
		sb.append("<Property name=\"dataSource/@cubeCurrentPeriod\"/>");
		sb.append("<Property name=\"./dimension\"/>");
		sb.append("<Property name=\"dimension/@type\"/>");
		sb.append("<Property name=\"dimension/@membersRollup\"/>");
		sb.append("<Property name=\"./hierarchy\"/>");
		sb.append("<Property name=\"hierarchy/@parentChild\"/>");
		sb.append("<Property name=\"hierarchy/@multiRoot\"/>");
		sb.append("<Property name=\"hierarchy/@rootCaption\"/>");
		sb.append("<Property name=\"hierarchy/@rootMUN\"/>");
		sb.append("<Property name=\"./level\"/>");
		sb.append("<Property name=\"./calculation\"/>");
		sb.append("<Property name=\"calculation/@currency\"/>");
		sb.append("<Property name=\"calculation/@usage\"/>");
		sb.append("<Property name=\"calculation/@regularAggregate\"/>");
		sb.append("<Property name=\"calculation/@promptType\"/>");
		sb.append("<Property name=\"calculation/@promptFilterItemRef\"/>");
		sb.append("<Property name=\"calculation/@promptDisplayItemRef\"/>");
		sb.append("<Property name=\"calculation/@promptUseItemRef\"/>");
		sb.append("<Property name=\"calculation/@promptCascadeOnRef\"/>");
		sb.append("<Property name=\"calculation/@unSortable\"/>");
		sb.append("<Property name=\"calculation/@displayType\"/>");
		sb.append("<Property name=\"calculation/@calcType\"/>");
		sb.append("<Property name=\"./folder\"/>");
		sb.append("<Property name=\"./hierarchyFolder\"/>");
		sb.append("<Property name=\"./package\"/>");
		sb.append("<Property name=\"package/@isAccessToNullSuppressionOptionsAllowed\"/>");
		sb.append("<Property name=\"package/@isMultiEdgeNullSuppressionAllowed\"/>");
		sb.append("<Property name=\"package/@isNullSuppressionAllowed\"/>");
		sb.append("</Properties>");
		sb.append("</Metadata>");
	
	}
	
	/**
	 * Appends a Functions block for operators. It asks for the list and decimal separators plus
	 * function id, name and qosLevel. It uses a single Constraint element rather than a
	 * Constraints wrapper.
	 */
	private void buildOperations(StringBuilder sb){
		sb.append("<Functions authoringLocale=\""+locale+"\"><Properties>");
		sb.append("<Property name=\"/@listSeparator\"/>");
		sb.append("<Property name=\"/@decimalSeparator\"/>");
		sb.append("<Property name=\"./group\"/>");
		sb.append("<Property name=\"group/@\"/>");
		sb.append("<Property name=\"./function\"/>");
		sb.append("<Property name=\"function/@id\"/>");
		sb.append("<Property name=\"function/@name\"/>");
		sb.append("<Property name=\"function/@qosLevel\"/>");
		sb.append("</Properties>");
		// &apos; parses to a single quote, so this condition reads the same as the literal ' form
		// used in the other Functions blocks.
		sb.append("<Constraint Condition=\"FDS[@type=&apos;operation&apos;]\"/>");
		sb.append("</Functions>");
	}
	
	
	/**
	 * Appends the Metadata block for namespace children, with Depth set from the depth field. It
	 * asks for query items, calculations, measures, folders, filters, hierarchies and levels with
	 * their data types and prompt settings.
	 */
	private void buildMetadataChildren(StringBuilder sb){
		sb.append("<Metadata authoringLocale=\""+locale+"\" xml:lang=\"\" Depth=\"");
		// The long field is appended as its decimal text, so the attribute becomes Depth="2".
		sb.append(depth);
		sb.append("\" ");
		sb.append(startAtPath);
		// The leading space here and the trailing space in startAtPath give two spaces when not
		// cached and one when cached. XML treats both the same between attributes.
		sb.append(" no_collections=\"1\" _enumLabels=\"1\">");
		sb.append("<Properties>");
		sb.append("<Property name=\"*/@name\"/>");
		sb.append("<Property name=\"*/@_path\"/>");
		sb.append("<Property name=\"*/@_ref\"/>");
		sb.append("<Property name=\"*/@isNamespace\"/>");
		sb.append("<Property name=\"*/@screenTip\"/>");
		sb.append("<Property name=\"*/@description\"/>");
		sb.append("<Property name=\"*/@calcType\"/>");
		sb.append("<Property name=\"*/@parentChild\"/>");
		sb.append("<Property name=\"*/@_IntrinsicPropertiesOff\"/>");
		sb.append("<Property name=\"./dimension\"/>");
		sb.append("<Property name=\"dimension/@type\"/>");
		sb.append("<Property name=\"./queryItem\"/>");
		sb.append("<Property name=\"queryItem/@datatype\"/>");
		sb.append("<Property name=\"queryItem/@currency\"/>");
		sb.append("<Property name=\"queryItem/@usage\"/>");
		sb.append("<Property name=\"queryItem/@regularAggregate\"/>");
		sb.append("<Property name=\"queryItem/@promptType\"/>");
		sb.append("<Property name=\"queryItem/@promptFilterItemRef\"/>");
		sb.append("<Property name=\"queryItem/@promptDisplayItemRef\"/>");
		sb.append("<Property name=\"queryItem/@promptUseItemRef\"/>");
		sb.append("<Property name=\"queryItem/@promptCascadeOnRef\"/>");
		sb.append("<Property name=\"queryItem/@unSortable\"/>");
		sb.append("<Property name=\"queryItem/@displayType\"/>");
		sb.append("<Property name=\"./calculation\"/>");
		sb.append("<Property name=\"calculation/@currency\"/>");
		sb.append("<Property name=\"calculation/@usage\"/>");
		sb.append("<Property name=\"calculation/@regularAggregate\"/>");
		sb.append("<Property name=\"calculation/@promptType\"/>");
		sb.append("<Property name=\"calculation/@promptFilterItemRef\"/>");
		sb.append("<Property name=\"calculation/@promptDisplayItemRef\"/>");
		sb.append("<Property name=\"calculation/@promptUseItemRef\"/>");
		sb.append("<Property name=\"calculation/@promptCascadeOnRef\"/>");
		sb.append("<Property name=\"calculation/@unSortable\"/>");
		sb.append("<Property name=\"calculation/@displayType\"/>");
		sb.append("<Property name=\"calculation/@calcType\"/>");
		sb.append("<Property name=\"calculation/@datatype\"/>");
		sb.append("<Property name=\"calculation/@hierarchies\"/>");
		sb.append("<Property name=\"calculation/@dimensions\"/>");
		sb.append("<Property name=\"./measure\"/>");
		sb.append("<Property name=\"measure/@datatype\"/>");
		sb.append("<Property name=\"measure/@currency\"/>");
		sb.append("<Property name=\"measure/@isHierarchical\"/>");
		sb.append("<Property name=\"measure/@regularAggregate\"/>");
		sb.append("<Property name=\"./folder\"/>");
		sb.append("<Property name=\"./measureFolder\"/>");
		sb.append("<Property name=\"./querySubject\"/>");
		sb.append("<Property name=\"./queryItemFolder\"/>");
		sb.append("<Property name=\"./queryItemFolder/@datatype\"/>");
		sb.append("<Property name=\"./filter\"/>");
		sb.append("<Property name=\"./hierarchy\"/>");
		sb.append("<Property name=\"./hierarchyFolder\"/>");
		sb.append("<Property name=\"./level\"/>");
		sb.append("</Properties>");
		sb.append("</Metadata>");
	}
	
	
	/**
	 * Appends the Functions block for query expressions. Beyond the member properties, it asks for
	 * up to five numbered example, result and resultdata sets per function, plus dropText, type,
	 * qosLevel and datasourceQueryType.
	 */
	private void buildQueryFunctions(StringBuilder sb){
		sb.append("<Functions authoringLocale=\""+locale+"\"><Properties>");
		sb.append("<Property name=\"./group\"/>");
		sb.append("<Property name=\"group/@id\"/>");
		sb.append("<Property name=\"group/@name\"/>");
		sb.append("<Property name=\"group/@qosLevel\"/>");
		sb.append("<Property name=\"./function\"/>");
		sb.append("<Property name=\"function/@id\"/>");
		sb.append("<Property name=\"function/@name\"/>");
		sb.append("<Property name=\"function/@tip\"/>");
		sb.append("<Property name=\"function/@syntax\"/>");
		sb.append("<Property name=\"function/@example.1\"/>");
		sb.append("<Property name=\"function/@result.1\"/>");
		sb.append("<Property name=\"function/@resultdata.1\"/>");
		sb.append("<Property name=\"function/@example.2\"/>");
		sb.append("<Property name=\"function/@result.2\"/>");
		sb.append("<Property name=\"function/@resultdata.2\"/>");
		sb.append("<Property name=\"function/@example.3\"/>");
		sb.append("<Property name=\"function/@result.3\"/>");
		sb.append("<Property name=\"function/@resultdata.3\"/>");
		sb.append("<Property name=\"function/@example.4\"/>");
		sb.append("<Property name=\"function/@result.4\"/>");
		sb.append("<Property name=\"function/@resultdata.4\"/>");
		sb.append("<Property name=\"function/@example.5\"/>");
		sb.append("<Property name=\"function/@result.5\"/>");
		sb.append("<Property name=\"function/@resultdata.5\"/>");
		sb.append("<Property name=\"function/@dropText\"/>");
		sb.append("<Property name=\"function/@type\"/>");
		sb.append("<Property name=\"function/@qosLevel\"/>");
		sb.append("<Property name=\"function/@datasourceQueryType\"/>");
		sb.append("</Properties>");
		// Six conditions: four on the element type and two on the tabular and crosstab contexts.
		sb.append("<Constraints>");
		sb.append("<Constraint Condition=\"FDS[@type='function']\"/>");
		sb.append("<Constraint Condition=\"FDS[@type='operator']\"/>");
		sb.append("<Constraint Condition=\"FDS[@type='literal']\"/>");
		sb.append("<Constraint Condition=\"FDS[@type='summary']\"/>");
		sb.append("<Constraint Condition=\"FDS[@context='tabular']\"/>");
		sb.append("<Constraint Condition=\"FDS[@context='crosstab']\"/>");
		sb.append("</Constraints>");
		sb.append("</Functions>");
	}

	/**
	 * Appends the report-level Functions block. It has the same per-function examples as the query
	 * block but no qosLevel or datasourceQueryType, and it has no group qosLevel.
	 */
	private void buildReportFunctions(StringBuilder sb) {
		sb.append("<Functions authoringLocale=\""+locale+"\"><Properties>");
		sb.append("<Property name=\"./group\"/>");
		sb.append("<Property name=\"group/@id\"/>");
		sb.append("<Property name=\"group/@name\"/>");
		sb.append("<Property name=\"./function\"/>");
		sb.append("<Property name=\"function/@id\"/>");
		sb.append("<Property name=\"function/@name\"/>");
		sb.append("<Property name=\"function/@tip\"/>");
		sb.append("<Property name=\"function/@syntax\"/>");
		sb.append("<Property name=\"function/@example.1\"/>");
		sb.append("<Property name=\"function/@result.1\"/>");
		sb.append("<Property name=\"function/@resultdata.1\"/>");
		sb.append("<Property name=\"function/@example.2\"/>");
		sb.append("<Property name=\"function/@result.2\"/>");
		sb.append("<Property name=\"function/@resultdata.2\"/>");
		sb.append("<Property name=\"function/@example.3\"/>");
		sb.append("<Property name=\"function/@result.3\"/>");
		sb.append("<Property name=\"function/@resultdata.3\"/>");
		sb.append("<Property name=\"function/@example.4\"/>");
		sb.append("<Property name=\"function/@result.4\"/>");
		sb.append("<Property name=\"function/@resultdata.4\"/>");
		sb.append("<Property name=\"function/@example.5\"/>");
		sb.append("<Property name=\"function/@result.5\"/>");
		sb.append("<Property name=\"function/@resultdata.5\"/>");
		sb.append("<Property name=\"function/@dropText\"/>");
		sb.append("<Property name=\"function/@type\"/>");
		sb.append("</Properties>");
		// Keeps the function, operator and literal type conditions but drops summary. The only
		// context condition is CRX.
		sb.append("<Constraints>");
		sb.append("<Constraint Condition=\"FDS[@type='function']\"/>");
		sb.append("<Constraint Condition=\"FDS[@type='operator']\"/>");
		sb.append("<Constraint Condition=\"FDS[@type='literal']\"/>");
		sb.append("<Constraint Condition=\"FDS[@context='CRX']\"/>");
		sb.append("</Constraints>");
		sb.append("</Functions>");
	}
	
	/**
	 * Appends the macro Functions block. Its property list matches buildQueryFunctions, including
	 * qosLevel and datasourceQueryType, but its constraints name only the macro context.
	 */
	private void buildMacroFunctions(StringBuilder sb) {
		sb.append("<Functions authoringLocale=\""+locale+"\"><Properties>");
		sb.append("<Property name=\"./group\"/>");
		sb.append("<Property name=\"group/@id\"/>");
		sb.append("<Property name=\"group/@name\"/>");
		sb.append("<Property name=\"group/@qosLevel\"/>");
		sb.append("<Property name=\"./function\"/>");
		sb.append("<Property name=\"function/@id\"/>");
		sb.append("<Property name=\"function/@name\"/>");
		sb.append("<Property name=\"function/@tip\"/>");
		sb.append("<Property name=\"function/@syntax\"/>");
		sb.append("<Property name=\"function/@example.1\"/>");
		sb.append("<Property name=\"function/@result.1\"/>");
		sb.append("<Property name=\"function/@resultdata.1\"/>");
		sb.append("<Property name=\"function/@example.2\"/>");
		sb.append("<Property name=\"function/@result.2\"/>");
		sb.append("<Property name=\"function/@resultdata.2\"/>");
		sb.append("<Property name=\"function/@example.3\"/>");
		sb.append("<Property name=\"function/@result.3\"/>");
		sb.append("<Property name=\"function/@resultdata.3\"/>");
		sb.append("<Property name=\"function/@example.4\"/>");
		sb.append("<Property name=\"function/@result.4\"/>");
		sb.append("<Property name=\"function/@resultdata.4\"/>");
		sb.append("<Property name=\"function/@example.5\"/>");
		sb.append("<Property name=\"function/@result.5\"/>");
		sb.append("<Property name=\"function/@resultdata.5\"/>");
		sb.append("<Property name=\"function/@dropText\"/>");
		sb.append("<Property name=\"function/@type\"/>");
		sb.append("<Property name=\"function/@qosLevel\"/>");
		sb.append("<Property name=\"function/@datasourceQueryType\"/>");
		sb.append("</Properties>");
		sb.append("<Constraints>");
		sb.append("<Constraint Condition=\"FDS[@context='macro']\"/>");
		sb.append("</Constraints>");
		sb.append("</Functions>");
	}

	
	/**
	 * Appends a Metadata block for parameter maps. It uses the same Depth and startAtPath splicing
	 * as buildMetadataChildren, so it also sends Depth="2".
	 */
	private void buildParameterMap(StringBuilder sb){
		sb.append("<Metadata authoringLocale=\""+locale+"\" xml:lang=\"\" Depth=\"");
		sb.append(depth);
		sb.append("\" ");
		sb.append(startAtPath);
		sb.append(" no_collections=\"1\" _enumLabels=\"1\">");
		sb.append("<Properties>");
		// The wildcard name and hidden properties apply to every child returned, including folders
		// and query item maps.
		sb.append("<Property name=\"*/@name\"/>");
		sb.append("<Property name=\"*/@hidden\"/>");
		// Each parameter map entry is requested with both its key and its value, so a caller can
		// read the mapping pairs from one response.
		sb.append("<Property name=\"parameterMapEntry/@key\"/>");
		sb.append("<Property name=\"parameterMapEntry/@value\"/>");
		sb.append("<Property name=\"./folder\"/>");
		sb.append("<Property name=\"./queryItemMap\"/>");
		sb.append("<Property name=\"./parameterMap\"/>");
		sb.append("<Property name=\"./parameterMapEntry\"/>");
		sb.append("</Properties>");
		sb.append("</Metadata>");
	}
	

}
