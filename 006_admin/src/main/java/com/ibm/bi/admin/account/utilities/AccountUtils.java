package com.ibm.bi.admin.account.utilities;

import com.ibm.bi.admin.account.model.CMAccountPreference;
import com.ibm.bi.admin.account.model.CMBaseObject;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.platform.commons.messages.MessageUtil;
import com.ibm.bi.soap.services.BiBus;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers that reshape account preference data for JSON responses and decode ids used in
 * search paths.
 */
public class AccountUtils {

  /**   Common Util and map entry static for the skin property. */
  protected final static Map<String, String> skinMap = new HashMap<String, String>();

  static {
    // Keys are the exact search paths stored in the skin option. Lookup is exact and
    // case-sensitive, so any other path maps to null.
    skinMap.put("/portal/portalSkinFolder/portalSkin[@name=\"Business\"]", "Business");
    skinMap.put("/portal/portalSkinFolder/portalSkin[@name=\"Classic\"]", "Classic");
    skinMap.put("/portal/portalSkinFolder/portalSkin[@name=\"Contemporary\"]", "Contemporary");
    skinMap.put("/portal/portalSkinFolder/portalSkin[@name=\"Corporate\"]", "Corporate");
    skinMap.put("/portal/portalSkinFolder/portalSkin[@name=\"Modern\"]", "Modern");
    skinMap.put("/portal/portalSkinFolder/portalSkin[@name=\"Presentation\"]", "Presentation");
  }

  /**
   * Returns the modelObject with updated time stamps according to timezone & locale info
   * @param modelObject
   * @param timeZoneIdAndLocaleInfo
   */
  public static CMBaseObject handleAccountModelTime(CMBaseObject modelObject,
      String[] timeZoneIdAndLocaleInfo) {
    // A null array leaves both times unchanged. Otherwise index 0 is passed as the time zone id
    // and index 1 as the locale, and any failure, including a short array, becomes AdminException.
    if (timeZoneIdAndLocaleInfo != null) {
      try {
        modelObject.setCreationTime(
            Utils.formatDateFromUTC(modelObject.getCreationTime(), timeZoneIdAndLocaleInfo[0],
                timeZoneIdAndLocaleInfo[1]));
        modelObject.setModificationTime(
            Utils.formatDateFromUTC(modelObject.getModificationTime(), timeZoneIdAndLocaleInfo[0],
                timeZoneIdAndLocaleInfo[1]));

      } catch (Exception ex) {
        throw new AdminException(ex);
      }
    }
    return modelObject;
  }

  /**
   * Sets the owner string value on the model object
   * @param request
   * @param accountPreference model object
   */
  public static void handleAccountOwner(HttpServletRequest request,
      CMAccountPreference accountPreference) {
    // A null preference is ignored.
    if (accountPreference != null) {
      String ownerString =
          accountPreference.getOwner() == null ? Utils.getOwnerDefaultNameAsNone(request)
              : accountPreference.getDefaultName();
      accountPreference.setOwnerString(ownerString);
    }
  }

  /**
   * Marshalls and returns Json object for AccountPreference model
   * @param accountPreference
   * @param request
   * @return
   * @throws JSONException
   */
  @SuppressWarnings("unchecked")
  public static JSONObject handleOptionsProperty(CMAccountPreference accountPreference,
      HttpServletRequest request) throws JSONException {
    // Stays null when the preference is null, so callers get null rather than an empty object.
    JSONObject jsonObject = null;
    if (accountPreference != null) {
      JSONArray jsonArray = accountPreference.getOptions();
      String jsonString = JsonEngineFactory.getDefaultEngine().toJson(accountPreference);
      jsonObject = new JSONObject(jsonString);

      // The serialized "options" array is replaced by one top-level key per option, so
      // {"name":"skin","value":p} becomes "skin" mapped to the skin name for p. A later option
      // with the same name overwrites an earlier one.
      if (jsonArray != null) {
        jsonObject.remove("options");
        for (int i = 0; i < jsonArray.size(); i++) {
          JSONObject element = new JSONObject(jsonArray.get(i));
          Object name = element.get("name");
          Object value = element.get("value");

          // Names given as "http:" URIs are cut down to the bare key when they contain one of the
          // two text direction keys. Other URI names are kept whole.
          if (name != null && name.toString().startsWith("http:")) {
            if (name.toString().contains("baseTextDirection")) {
              name = "baseTextDirection";
            }
            if (name.toString().contains("biDirectionalFeaturesEnabled")) {
              name = "biDirectionalFeaturesEnabled";
            }
          }
          /**
           * Handle skin in options and replace it with the portalSkin name
           */
          if (name != null && name.toString().equalsIgnoreCase("skin")) {
            value = handleSkinInOptions(value.toString(), request);
          }
          jsonObject.put(name, value);
        }
        // Defaults are added only when an options array was present; without one, neither key is
        // set.
        setOptionsDefaultValue(jsonObject);
      }
    }

    return jsonObject;
  }

  /**
   * Set default values for the text direction options
   * @param jsonObject object containing account preference specific details
   * @throws JSONException
   */
  @SuppressWarnings("unchecked")
  private static void setOptionsDefaultValue(JSONObject jsonObject) throws JSONException {
    // Keys already copied from the options win; the defaults fill only what is absent.
    if (!jsonObject.containsKey("baseTextDirection")) {
      jsonObject.put("baseTextDirection", "Auto");
    }
    if (!jsonObject.containsKey("biDirectionalFeaturesEnabled")) {
      jsonObject.put("biDirectionalFeaturesEnabled", false);
    }
  }

  /**
   * Returns the skin name for the given skin search path.
   * @param skinSearchpath
   * @param request
   * @return
   */
  @SuppressWarnings("unchecked")
  private static String handleSkinInOptions(String skinSearchpath, HttpServletRequest request) {
    String skinValue = "";
    // An empty path gives "".
    if (!skinSearchpath.isEmpty()) {
      /**
       * For skin value get the content manager information through bibus using the search path. And
       * then fetch the default name for the content entry returned.
       */
      if (skinSearchpath.startsWith("storeID")) {
        // Paths starting with storeID are resolved by a content manager query for defaultName.
        // Only the first result is used, an empty result leaves "", and a missing defaultName
        // gives "" through optString.
        try {
          BiBus biBus = BiBusUtils.getBiBus(request);
          List<?> retData = biBus.contentManager.query(skinSearchpath,
              new JsonArray(new Object[] {"defaultName"}), null, null);

          if (retData != null && !retData.isEmpty()) {
            JSONObject defaultNameObject = new JSONObject(retData.get(0));
            skinValue = defaultNameObject.optString("defaultName");
          }
        } catch (Exception ex) {
          throw new AdminException(ex);
        }
      } else {
        // Other paths come from skinMap; a path not listed there returns null, not "".
        skinValue = skinMap.get(skinSearchpath);
      }
    }
    return skinValue;
  }

  /**
   * Returns the Base64 decoded String of the input string
   * @param thePassword
   * @return
   * @throws UnsupportedEncodingException
   */
  public static String getBase64DecordedString(String thePassword)
      throws UnsupportedEncodingException {
    // Uses the standard Base64 alphabet, so input outside it throws IllegalArgumentException. The
    // decoded bytes become text in the platform default charset.
    byte[] bytes = Base64.getDecoder().decode(thePassword.getBytes("utf-8"));
    return new String(bytes);
  }

  /**
   * Returns the String value of an Element node given the tag name
   * @param tagName
   * @param element
   * @return
   */
  public static String getElementValue(String tagName, Element element) {
    // getElementsByTagName searches all descendants, but only the first match's first child is
    // read. A missing tag or a match with no children gives null.
    NodeList list = element.getElementsByTagName(tagName);
    if (list != null && list.getLength() > 0) {
      NodeList nodes = list.item(0).getChildNodes();
      if (nodes != null && nodes.getLength() > 0)
        return nodes.item(0).getNodeValue();
    }
    return null;
  }

  /**
   * Check whether the searchpath contains norbevia namespace objects
   * @param storeID
   * @return
   */
  public static boolean checkNorbeviaNamespaceObjects(String storeID) {
    // Ids starting with "x" carry Base64 text whose '_', '*' and '-' stand for '=', '+' and '/',
    // and these are swapped back before decoding. Any other id gives false, and a null id throws
    // NullPointerException.
    if (storeID.startsWith("x")) {
      String norbeviaString = storeID.substring(1).replace('_', '=').replace('*', '+').replace('-',
          '/');

      String encodedcCAMID;
      try {
        encodedcCAMID = getBase64DecordedString(norbeviaString);
      } catch (UnsupportedEncodingException e) {
        throw new AdminException(e);
      }
      // True only when the decoded text begins with ":".
      return encodedcCAMID.startsWith(":");
    }
    return false;
  }

  /**
   * Returns json warning object when default account preference object is already created and
   * POST/PUT api is executed to create duplicate default account preference
   * @param request
   * @return
   */
  public static String getDuplicateObjectWarningMsg(HttpServletRequest request) {
    // The message sits between quotes with a space on each side, giving {"warning": " <message>
    // "}. A null request passes a null locale.
    String DuplicateObjectWarningMsg = "{\"warning\": \" "
        + MessageUtil.getMessage(request != null ? request.getLocale() : null,
            AccountMessageKeys.JSONOBJECT_DUPLICATE)
        + " \"}";
    return DuplicateObjectWarningMsg;
  }
}
