/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

import java.util.ArrayList;
import java.util.List;

/** A text and its lexical analysis into phrases of tokens. */
public class TextInfo {
    private String text;
    private List<PhraseInfo> phrases = new ArrayList<>();

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public List<PhraseInfo> getPhrases() { return phrases; }
    public void setPhrases(List<PhraseInfo> phrases) { this.phrases = phrases; }
}
