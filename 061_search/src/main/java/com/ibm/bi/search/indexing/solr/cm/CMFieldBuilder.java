/*
 * Converts a CM document that already carries its visibility fields into the flat field map sent
 * to the search index. build walks every key of the source document and asks SearchFieldUtils for
 * that key's field type in the CM index. It then dispatches: unrecognized keys and policy fields
 * are dropped, content, multilingual and tenant fields are rewritten, and all other types are
 * copied unchanged. A final pass applies values that must override anything written during the
 * walk, then replaces the exact-name field with the localized names gathered along the way. Each
 * builder keeps its output and collected names, so it serves one document.
 */
package com.ibm.bi.search.indexing.solr.cm;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.IndexNames;
import com.ibm.bi.search.constants.ObjectTypes;
import com.ibm.bi.search.language.SolrLanguageHandler;
import com.ibm.bi.search.util.SearchFieldUtils;
import com.ibm.bi.search.util.SearchUtils;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a solr document based on a JsonObject representing a CM document. This document must be prepared.
 * <p>
 * Uses document to build a fields that can be used by the Solr collection.
 *
 */
public class CMFieldBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String MULTILINGUAL_FIELD_TEMPLATE = "%s_%s";
    private static final String NAME = FieldNames.NAME.toString();
    private static final String NAME_EXACT = FieldNames.NAME_EXACT.toString();
    private final SolrLanguageHandler languageHandler;
    private final JsonObject document;
    private final JsonObject builtDocument;
    /**
     * Localized values of the name field, deduplicated in first-seen order, written out as
     * NAME_EXACT at the end.
     */
    private final Set<String> nameExact;

    public CMFieldBuilder(final JsonObject document) {
        this.languageHandler = new SolrLanguageHandler();
        this.document = document;
        this.builtDocument = new JsonObject();
        this.nameExact = new LinkedHashSet<String>();
    }

    public JsonObject build() {
        for (final String field : document.keySet()) {
            buildField(field);
        }

        // Runs after the walk so its values override whatever the document's key order put into
        // the output.
        finishBuildingIndexFields();
        return builtDocument;
    }

    private void buildField(String field) {
        final String fieldType = SearchFieldUtils.getSearchFieldType(IndexNames.CM.toString(), field);
        // An empty or null type means the key is not part of the CM index mapping.
        if (StringUtils.isEmpty(fieldType)) {
            LOG.debug("Attempted to build index field:{}, but it was not recognized. This field will be ignored.", field);
            return;
        }

        switch (fieldType) {
            case "content":
                buildContentField(field);
                break;
            case "multilingual":
                buildMultilingualField(field);
                break;
            case "tenant":
                buildTenantField(field);
                break;
            case "policy":
                /* These fields are ignored. */
                break;
            default:
                builtDocument.put(field, document.get(field));
                break;
        }
    }

    private void buildContentField(String field) {
        // The value lands under the CONTENT name whatever the source key was; parents of output
        // types also get a placeholder combined content value.
        builtDocument.put(FieldNames.CONTENT.toString(), document.get(field));
        final String documentType = (String) document.get(FieldNames.TYPE.toString());
        if (SearchUtils.isParentTypeOfOutput(documentType)) {
            builtDocument.put(FieldNames.COMBINED_CONTENT.toString(), "_NOT_PROCESSED_");
        }
    }

    private static boolean isOutputType(final String type) {
        return ObjectTypes.OUTPUT.toString().equals(type);
    }

    private void buildMultilingualField(String field) {
        final JsonObject value = document.getObject(field);
        // Each locale key becomes its own output field. The default locale uses locale then field,
        // while other locales use field then mapped code, so a name value under a locale the
        // handler maps to a supported code fr lands in name_fr.
        for (final String locale : value.keySet()) {
            if (isDefaultLocale(locale)) {
                final String trimmedValue = value.getString(locale);
                builtDocument.put(String.format(MULTILINGUAL_FIELD_TEMPLATE, locale, field), trimmedValue);
            }
            else {
                final String mappedLocale = this.languageHandler.getLanguageCode(locale);
                // Locales whose mapped code is not supported are dropped and only logged.
                if (this.languageHandler.isSupported(mappedLocale)) {
                    final String localizedValue = value.getString(locale);
                    builtDocument.put(String.format(MULTILINGUAL_FIELD_TEMPLATE, field, mappedLocale), localizedValue);
                    // Only non-default locales feed the exact-name set; the default locale value
                    // does not.
                    addNameExact(field, localizedValue);
                }
                else {
                    LOG.debug("Removing field [{}] with unsupported locale [{}] from document: {}", new Object[] {field, mappedLocale, builtDocument});
                }
            }
        }
    }

    private boolean isDefaultLocale(final String locale) {
        return FieldNames.DEFAULT_LOCALE.toString().equals(locale);
    }

    private void addNameExact(final String field, final String localizedValue) {
        if (field.equals(NAME)) {
            nameExact.add(localizedValue);
        }
    }

    private void buildTenantField(final String field) {
        // A null or empty tenant value is stored as publictenant.
        if (StringUtils.isEmpty(document.getString(field))) {
            builtDocument.put(FieldNames.TENANT_ID.toString(), "publictenant");
        }
        else {
            builtDocument.put(FieldNames.TENANT_ID.toString(), document.getString(field));
        }
    }

    private void finishBuildingIndexFields() {
        final String documentType = (String) document.get(FieldNames.TYPE.toString());
        // Output documents get the placeholder content, replacing any value a content field wrote
        // during the walk.
        if (isOutputType(documentType)) {
            builtDocument.put(FieldNames.CONTENT.toString(), "_NOT_PROCESSED_");
        }
        // Checks the source document: only when it has no hidden key does the output get "false".
        if (!document.containsKey(FieldNames.HIDDEN.toString())) {
            builtDocument.put(FieldNames.HIDDEN.toString(), Boolean.toString(false));
        }

        updateNameExact();
    }

    private void updateNameExact() {
        // With no localized names the key is removed, dropping any NAME_EXACT value copied during
        // the walk; otherwise the set replaces it as an array.
        if (nameExact.isEmpty()) {
            builtDocument.remove(NAME_EXACT);
        }
        else {
            builtDocument.put(NAME_EXACT, new JsonArray(nameExact));
        }
    }
}
