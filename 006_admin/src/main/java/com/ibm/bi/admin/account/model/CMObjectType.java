package com.ibm.bi.admin.account.model;

/**
 * Maps each content store object kind to its lowercase type string, held in a package-visible
 * field with no accessor or reverse lookup.
 */
public enum CMObjectType {
    ACCOUNT("account"), USER("user"), NAMESPACEFOLDER("namespaceFolder"), NAMESPACE(
            "namespace"), PRINTER("printer"), UPLOADEDFILE("uploadedFile"), GROUP(
            "group"), ROLE("role"), EXPORT("export"), IMPORT("import");

    String type;

    private CMObjectType(String type) {
        this.type = type;
    }
}
