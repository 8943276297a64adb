package com.ibm.bi.admin.core.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.CmRest;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.BiBus;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps biBus.contentManager calls for one request. Each method that takes an EndpointProperty
 * records its CM action on it and debug-logs a payload, so that endpoint must be non-null.
 */
public class ContentManager {
  public static final String CACHE_VALIDATOR = "cacheValidator";
  public static final String PUBLIC_OBJECTS = "public objects";
  public static final String RESOURCE_FOLDER = "resourceFolder";
  public static final String DEFAULTNAME = "defaultName";
  private static final Logger logger = LoggerFactory.getLogger(ContentManager.class);
  protected HttpServletRequest servletRequest;
  protected BiBus biBus;
  
  public ContentManager(HttpServletRequest servletRequest, BiBus biBus) {
    this.servletRequest = servletRequest;
    this.biBus = biBus;
  }

  /**
   * Leaves servletRequest and biBus null, so they must be set before any method that uses them.
   */
  protected ContentManager() throws Exception {
  }

  /** Queries CM for objects, using etag cache validation if possible.
   * 
   * @param path Search path to the objects.
   * @param props The properties to fetch.
   * @param options The CM query options.
   * @param cache If true, will use etag cache validation to possible reply "Not Modified".
   * @return an object containing the cacheValidator
   * @throws Exception
   */
  public JsonObject query(String path,
                          JsonArray props,
                          JsonObject options,
                          boolean cache, EndpointProperty endPoint) throws Exception {
    JsonObject obj;
    // endPoint must be non-null, since both branches set the action on it.
    if (cache) {
      obj = queryCached(path, props, options);
      endPoint.setCMAction("CACHED QUERY");
      CMResponseDebugLogger(obj, endPoint);
    } else {
      obj = queryNoCache(path, props, options);
      endPoint.setCMAction("UNCACHED QUERY");
      CMResponseDebugLogger(obj, endPoint);
    }

    return obj;
  }

  /**
   * Logs only for a valid endpoint. Any exception here is logged and swallowed, so logging never
   * fails the CM call. For most mutating calls the logged object is the request payload built
   * before the call, not the CM reply.
   */
  private void CMResponseDebugLogger(JsonObject data, EndpointProperty endPoint) {
    try {
      if (EndpointProperty.isValidEndpoint(endPoint)) {
        String ResourceName = endPoint.getMethodType() + "_" + endPoint.getPath() + " -- " + endPoint.getCMAction();
        logger.debug("\n\n***ADMIN-SERVICE-LOGGING:: CM RESPONSE FOR: " + ResourceName + "--> \n " + data.toString() + " \n ***END OF LOG\n\n");
      }
    }
    catch (Exception e){
      logger.error(e.getMessage(), e);
    }
  }

  /** Queries CM for objects, using etag cache validation if possible.
   * 
   * @param path Search path to the objects.
   * @param fields The fields to fetch.
   * @param schemaInfo
   * @param cache If true, will use etag cache validation to possible reply "Not Modified".
   * @return an object containing the cacheValidator
   * @throws Exception
   */
  public JsonObject query(
      String path, FieldsQueryParam fields, boolean schemaInfo, boolean cache, EndpointProperty endPoint) throws Exception {
    // fields must be non-null. The options are null when it has no refProps and schemaInfo is
    // false.
    return query(path, fields.getProperties(), buildQueryOptions(fields, schemaInfo), cache, endPoint);
  }

  /** Queries CM directly without consideration for cache.
   * 
   * @param path Search path to the objects.
   * @param props The properties to fetch.
   * @param options The CM query options.
   * @return an object containing the objects
   * @throws Exception
   */
  @SuppressWarnings("rawtypes")
  public JsonObject queryCMObjects(
      String path, JsonArray props, Map options, List sortBy) throws Exception {
    JsonArray content = (JsonArray)biBus.contentManager.query(path, props, sortBy, options);
    JsonObject result = new JsonObject();
    result.put("objects", content);
    // A null validator makes Responder return the data without an etag and never as 304.
    result.put(CACHE_VALIDATOR, null);
    return result;
  }

  public JsonObject add(
      String parentPath,
      String type,
      JsonObject content,
      String updateAction, EndpointProperty endPoint) throws Exception {
    // verifyType may write the type into content. A mismatch throws 400 before CM is called.
    verifyType(content, type);
    JsonArray arr = new JsonArray();
    arr.add(content);
    JsonArray result = (JsonArray)biBus.contentManager.add(parentPath, arr, buildAddOptions(updateAction));
    JsonObject obj = new JsonObject();
    obj.put("objects",result);
    endPoint.setCMAction("ADD");
    CMResponseDebugLogger(obj, endPoint);
    // Only one object was sent, so only the first reply is returned.
    return result.getObject(0);
  }

  public JsonArray add(
          String parentPath,
          JsonArray objects,
          String updateAction, EndpointProperty endPoint) throws Exception {
    JsonObject obj = new JsonObject();
    obj.put("objects",objects);
    endPoint.setCMAction("BULK ADD");
    CMResponseDebugLogger(obj, endPoint);
    return (JsonArray)biBus.contentManager.add(parentPath, objects, buildAddOptions(updateAction));
  }

  public JsonArray copy(
      String searchPath, String targetFolder, Map options, EndpointProperty endPoint) throws Exception {
    JsonArray searchPaths = new JsonArray();
    searchPaths.add(searchPath);
    JsonObject obj = new JsonObject();
    obj.put("searchPaths",searchPaths);
    endPoint.setCMAction("COPY");
    CMResponseDebugLogger(obj, endPoint);
    return (JsonArray)biBus.contentManager.copy(searchPaths, targetFolder, options);
  }

  public JsonArray copyRename(
          String searchPath, String targetFolder, String newName, Map options, EndpointProperty endPoint) throws Exception {
    JsonArray searchPaths = new JsonArray(new Object[]{searchPath});
    JsonArray newNames = new JsonArray(new Object[]{newName});
    JsonObject obj = new JsonObject();
    obj.put("searchPaths",searchPaths);
    obj.put("newNames",newNames);
    endPoint.setCMAction("COPY RENAME");
    CMResponseDebugLogger(obj, endPoint);
    return (JsonArray)biBus.contentManager.copyRename(searchPaths, targetFolder, newNames, options);
  }

  public void copyAccountProfile(String sourceAccountPath, String targetAccountPath,
                                 Map options, EndpointProperty endPoint) throws Exception {
    JsonObject obj = new JsonObject();
    obj.put("sourceAccountPath",sourceAccountPath);
    obj.put("targetAccountPath",targetAccountPath);
    endPoint.setCMAction("COPY ACCOUNT PROFILE");
    CMResponseDebugLogger(obj, endPoint);
    biBus.contentManager.copyAccount(sourceAccountPath, targetAccountPath, options);
  }

  public JsonObject update(String id, String type, JsonObject content, EndpointProperty endPoint) throws Exception {
    verifyType(content, type);
    // set the id in searchPath for update
    content.put("searchPath", PathBuilder.fromId(id));
    JsonArray arr = new JsonArray();
    arr.add(content);
    JsonObject obj = new JsonObject();
    obj.put("objectToUpdate",arr);
    endPoint.setCMAction("UPDATE");
    CMResponseDebugLogger(obj, endPoint);
    JsonArray result = (JsonArray)biBus.contentManager.update(arr, null);
    return result.getObject(0);
  }

  /** Bulk update.
   * @throws Exception */
  public JsonArray update(JsonArray content, EndpointProperty endPoint) throws Exception {
    JsonObject obj = new JsonObject();
    obj.put("objectsToUpdate",content);
    endPoint.setCMAction("BULK UPDATE");
    CMResponseDebugLogger(obj, endPoint);
    return (JsonArray)biBus.contentManager.update(content, null);
  }

  public Long delete(String path, boolean recursive, boolean force, EndpointProperty endPoint) throws Exception {
    JsonObject options = new JsonObject();
    options.put("force", force);
    options.put("recursive", recursive);
    JsonArray searchPath = new JsonArray(new Object[]{path});
    JsonObject obj = new JsonObject();
    obj.put("objectsToDelete",searchPath);
    endPoint.setCMAction("DELETE");
    CMResponseDebugLogger(obj, endPoint);
    return (Long)biBus.contentManager.delete(searchPath, options);
  }

  public Long delete(String id, JsonObject  options, EndpointProperty endPoint) throws Exception {
    JsonArray searchPath = new JsonArray(new Object[]{PathBuilder.fromId(id)});
    JsonObject obj = new JsonObject();
    obj.put("objectToDelete",searchPath);
    endPoint.setCMAction("DELETE WITH ID");
    CMResponseDebugLogger(obj, endPoint);
    return (Long)biBus.contentManager.delete(searchPath, options);
  }

  public Long delete(List<String> searchPaths, boolean recursive, boolean force, EndpointProperty endPoint) throws Exception {
    JsonObject options = new JsonObject();
    options.put("force", force);
    options.put("recursive", recursive);
    JsonObject obj = new JsonObject();
    obj.put("searchPathsToDelete",searchPaths);
    obj.put("options", options);
    endPoint.setCMAction("BULK DELETE");
    CMResponseDebugLogger(obj, endPoint);
    return (Long)biBus.contentManager.delete(searchPaths, options);
  }

  public void deleteTenants(List<String> tenantIDs, EndpointProperty endPoint) throws Exception {
    JsonObject obj = new JsonObject();
    obj.put("tenantIDs",tenantIDs);
    endPoint.setCMAction("DELETE TENANTS");
    CMResponseDebugLogger(obj, endPoint);
    biBus.contentManager.deleteTenants(tenantIDs);
  }

  public void deleteAccountProfile(String objSearchPath, EndpointProperty endPoint) throws Exception {
    JsonObject obj = new JsonObject();
    obj.put("userSearchPath",objSearchPath);
    endPoint.setCMAction("DELETE USER'S PROFILE");
    CMResponseDebugLogger(obj, endPoint);
    biBus.contentManager.deleteAccount(objSearchPath);
  }

  /**
   * Returns true only when the folder was missing and has now been created, and false when it
   * already existed. tenantID must be non-null, and an empty one means the public folder. Any
   * failure, including one from the query or the add, is logged and rethrown as a 500
   * AdminException.
   */
  public boolean validateResourceFolder(EndpointProperty endPoint, String tenantID, String feature, String resourceFolderSuffix) throws Exception {
    boolean operationResult = false;
    String folder = tenantID.isEmpty() ? PUBLIC_OBJECTS : tenantID;
    try {
      JsonArray data = checkIfResourceFolderExists(endPoint, tenantID, feature, resourceFolderSuffix);
      if (data.size() > 0) {
        logger.info("Resource folder type {} exists for {}", resourceFolderSuffix, folder);
      }
      else {
        logger.info("Resource folder type {} does not exist for {}, creating one", resourceFolderSuffix, folder);
        createResourceFolder(endPoint, tenantID, feature, resourceFolderSuffix);
        operationResult = true;
      }
    }
    catch (Exception e) {
      logger.error("cm operation failed with error: ", e);
      throw new AdminException(Response.Status.INTERNAL_SERVER_ERROR);
    }

    return operationResult;
  }

  private JsonArray checkIfResourceFolderExists(EndpointProperty endPoint, String tenantID, String feature, String resourceFolderSuffix) throws Exception {
    // This naming must match createResourceFolder, or the existence check misses folders it
    // created. For example, tenantID "t1" with suffix "themes" and feature "ca" searches for
    // "t1Themes" under parent "caThemes". An empty tenantID searches for "themes".
    String subResourceFolder = tenantID + StringUtils.capitalize(resourceFolderSuffix);
    String folderToSearch = !tenantID.isEmpty() ? subResourceFolder : resourceFolderSuffix;

    JsonArray cmOptions = new JsonArray();
    cmOptions.add(DEFAULTNAME);
    String pathForSearch = getFeatureResourceFolder(folderToSearch, feature + StringUtils.capitalize(resourceFolderSuffix));
    // Uncached query that fetches only defaultName, because all that matters is whether any object
    // comes back.
    JsonObject existingItems = query(pathForSearch, cmOptions, null, false, endPoint);

    return (JsonArray)existingItems.get("objects");
  }

  private void createResourceFolder(EndpointProperty endpoint, String tenantID, String feature, String resourceFolderSuffix) throws Exception {
    String resourceFolder = feature + StringUtils.capitalize(resourceFolderSuffix);

    // The same parent path that getFeatureResourceFolder builds, e.g.
    // "/resourceFolder/resourceFolder[@name='caThemes']".
    String parentPath = "/" + RESOURCE_FOLDER + "/" + RESOURCE_FOLDER + "[@name='" + resourceFolder + "']";
    JsonObject data = new JsonObject();
    data.put("hidden", "false");
    data.put("disabled", "false");
    data.put("type", RESOURCE_FOLDER);
    // Public folders are named by the bare suffix and carry no tenantID. Tenant folders get the
    // prefixed name and the tenantID field.
    if (tenantID.isEmpty()) {
      data.put(DEFAULTNAME, resourceFolderSuffix);
    }
    else {
      data.put(DEFAULTNAME, tenantID + StringUtils.capitalize(resourceFolderSuffix));
      data.put("tenantID", tenantID);
    }
    add(parentPath, RESOURCE_FOLDER, data, "fail", endpoint);
  }

  public String getFeatureResourceFolder(String targetFolder, String parentResourceFolder) {
    PathBuilder pb = new PathBuilder("/" + RESOURCE_FOLDER + "/" + RESOURCE_FOLDER + "[@name='" + parentResourceFolder + "']");
    pb.children(RESOURCE_FOLDER).equalsTo("@name", targetFolder);
    return pb.toString();
  }

  /** Builds the query options.
   * 
   * @return <ul>
   *  <li>If the schemaInfo is requested or the refProps are present, will
   *  return an options object containing those fields.
   *  <li>If the refProps are null and the schemaInfo is false, will return null.
   * </ul>
   */
  protected JsonObject buildQueryOptions(FieldsQueryParam fields, boolean schemaInfo) {
    // Returns null, not an empty object, when there is nothing to send. extractSortBy and the CM
    // query both receive null options in that case.
    if (fields.getRefProps() == null && !schemaInfo) return null;
    JsonObject result = new JsonObject();
    if (fields.getRefProps() != null) result.put("refProps", fields.getRefProps());
    // schemaInfo is only added when true.
    if (schemaInfo) result.put("schemaInfo", schemaInfo);
    return result;
  }

  /** Builds the add options.
   * 
   * @return an options object containing the updateAction. May be null.
   */
  protected JsonObject buildAddOptions(String updateAction) {
    // A null updateAction yields null options, not an empty object.
    JsonObject options = null;
    if (updateAction != null) {
      options = new JsonObject();
      options.put("updateAction", updateAction);
    }
    return options;
  }
  
  /** Verifies the object type.
   * <ul>
   *   <li>If the object is missing it's type, will automatically
   *   assign the type.</li>
   *   <li>If the provided object type does not match the
   *   passed-in type, throws "400 Bad Request" (unless type is null)</li>
   * </ul>
   */
  protected void verifyType(JsonObject content, String type) {
    // Both types null gives 400 missing field. A missing content type is filled in from type,
    // which modifies content. A null type accepts any content type. Differing types give 400
    // invalid value.
    String type2 = content.getString("type");
    if (type2 == null) {
      if (type == null) throw new HttpException(400, new Message(MessageKeys.MISSING_FIELD, "type"));
      content.put("type", type);
    } else {
      if (type != null && !type.equals(type2)) {
        throw new HttpException(400, new Message(MessageKeys.INVALID_FIELD_VALUE, "type"));
      }
    }
  }

  /** Queries CM directly without consideration for cache.
   * 
   * @param path Search path to the objects.
   * @param props The properties to fetch.
   * @param options The CM query options.
   * @return an object containing the objects
   * @throws Exception
   */
  @SuppressWarnings("rawtypes")
  protected JsonObject queryNoCache(String path, JsonArray props, JsonObject options) throws Exception {
    // CM takes sortBy as a separate argument, so it is removed from the caller's options object in
    // place.
    JsonArray sortBy = extractSortBy(options);
    JsonArray content = (JsonArray)biBus.contentManager.query(path, props, sortBy, options);
    JsonObject result = new JsonObject();
    result.put("objects", content);
    result.put(CACHE_VALIDATOR, null);
    return result;
  }

  /** Queries CM for objects, using etag cache validation if possible.
   * 
   * @param path Search path to the objects.
   * @param props The properties to fetch.
   * @param options The CM query options.
   * @return an object containing the cacheValidator.
   * @throws Exception
   */
  protected JsonObject queryCached(String path,
                                   JsonArray props,
                                   JsonObject options) throws Exception {
    JsonArray content = new JsonArray();
    String etag = getRequestEtag();

    // check if etag is not expired
    String cacheValidator = revalidateEtag(path, etag);
    JsonObject result;
    // When a fast etag is confirmed, CM is not queried at all. The result carries only the
    // validator and an empty "objects" array, which Responder turns into 304 or 410.
    if (cacheValidator != null) {
      result = new JsonObject();
      result.put(CACHE_VALIDATOR, cacheValidator);
    } else {
      // just double check.  The fastEtag values starts with "42-".
      if (etag.startsWith("42-")) etag = null;
      JsonArray sortBy = extractSortBy(options);

      @SuppressWarnings("rawtypes")
      Map queryRequest = biBus.contentManager.queryRequest(path, props, sortBy, options);
      JsonArray queries = new JsonArray();
      queries.add(queryRequest);

      result = (JsonObject)biBus.contentManager.queryMultipleCache(queries, etag==null?"":etag);
      // The replies are detached so only the remaining CM result fields plus the merged "objects"
      // array are returned. Results of all replies are concatenated in order, and no replies leave
      // "objects" empty.
      JsonArray replies = (JsonArray)result.remove("replies");
      if (replies != null) {
        for (Object o : replies) {
          JsonObject queryReply = (JsonObject)o;
          content.addAll( queryReply.getArray("queryResult"));
        }
      }
    }
    result.put("objects", content);
    return result;
  }
  
  /**
   * Mutates options. Null options give null, meaning no sort.
   */
  private JsonArray extractSortBy(JsonObject options) {
    if (options != null) {
      return (JsonArray)options.remove("sortBy");
    }
    else {
      return null;
    }
  }
  
  /** Check the timestamp of a CM object if it has changed since the specified eTag.
   * @param path
   * @param etag
   * @return One of:
   * <ul>
   *  <li>410 (Gone) if the object has been deleted (has no eTag now)</li>
   *  <li>304 (Not Modified) if the object is unmodified (has the same eTag)</li>
   *  <li>205 (Reset Content) if the object has been modified (has a new eTag),
   *  or if the CM REST API call failed.</li>
   * </ul>
   */
  protected int validateETag(String path, String etag) {
    // A failure of the REST call arrives as AdminException and maps to 205, so the request falls
    // back to a full query instead of failing. The CmRest client is closed on every path.
    try {
      try (CmRest cmRest = new CmRest(servletRequest)) {
        return cmRest.validateEtag(path, etag);
      }
    }
    catch (AdminException ce) {
      logger.warn("Error calling CM REST API, will not use fast Etag validation", ce);
      return 205;
    }
  }
  
  /** Check the modified time of a CM object if it has changed since the last eTag
   * was generated.
   *
   * @return One of:
   * <ul>
   *  <li>"GONE" if the object has been deleted (has no eTag now)</li>
   *  <li>the passed-in eTag if the object has not been modified</li>
   *  <li>null if the eTag is not a fast eTag, or the object has been modified
   *  or could not be validated.</li>
   * </ul>
   */
  protected String revalidateEtag(String path, String etag) {
    // Only etags with the "42-" prefix are checked over REST; others return null without a call.
    // The etag must not be null. Status 205 or any unexpected status gives null, which forces a
    // full query.
    if (!etag.startsWith("42-")) return null;
    int status = validateETag(path, etag);
    String cacheValidator = null;
    if (status == 410) {
      cacheValidator = "GONE";
    }
    else if (status == 304) {
      cacheValidator = etag;
    }
    else if (status != 205) {
      logger.warn("validateETag returned unexpected result: " + status);
    }
    return cacheValidator;
  }

  /** Returns the value of the "If-None-Match" header, possibly stripped
   * of the leading and trailing double-quote characters. */
  protected String getRequestEtag() {
    String s = servletRequest.getHeader("If-None-Match");
    // Never returns null: a missing header yields "", which revalidateEtag and queryCached rely
    // on.
    if (s == null) return "";
    // Strip the surrounding quotes.
    if (s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length()-1) == '"') s = s.substring(1, s.length()-1);
    return s;
  }
}
