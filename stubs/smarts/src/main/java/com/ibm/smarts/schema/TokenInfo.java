/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

/** A token as written and its lemma. */
public class TokenInfo {
    private String text;
    private String lemma;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getLemma() { return lemma; }
    public void setLemma(String lemma) { this.lemma = lemma; }
}
