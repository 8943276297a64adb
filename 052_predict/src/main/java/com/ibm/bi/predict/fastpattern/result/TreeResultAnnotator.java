/*
 * Adds one captioned predictive-strength message to a fast-pattern result for each tree key
 * driver. The texts come from a message provider bound to the Predict_Smart_Annotations bundle and
 * the locale given at construction. Any exception while walking the drivers is logged, and
 * messages added before the failure stay in the result.
 */
package com.ibm.bi.predict.fastpattern.result;

import com.ibm.bi.predict.fastpattern.chaid.Tree;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.messages.PredictiveStrengthMessageProvider;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;
import java.util.Locale;

public class TreeResultAnnotator {

    private PredictiveStrengthMessageProvider messageProvider;

    private static final Logger LOG = PredictLoggerFactory.getLogger(TreeResultAnnotator.class);

    public TreeResultAnnotator(Locale locale) {
        this.messageProvider = new PredictiveStrengthMessageProvider("Predict_Smart_Annotations", locale);
    }

    public void addMessage(FastPatternResult result) {

        try {
            List<KeyDriver> keyDrivers = result.getKeyDrivers();

            for (KeyDriver keyDriver : keyDrivers) {
                if (keyDriver instanceof Tree) {
                    result.getMessages().add(makeMessage((Tree) keyDriver));
                }
            }

        }catch(Exception e) {
            LOG.warn("Creation of tree predictive strength message failed: ", e);
        }
    }

    /**
     * The short message is formatted with the accuracy alone, while the long message gets the full
     * parameter array from makeParameters.
     */
    private CaptionedMessage makeMessage(Tree tree) {

        Object[] params = makeParameters(tree);

        return new CaptionedMessage(
                messageProvider.getId(),
                messageProvider.getCaption(),
                messageProvider.getMessage(new Object[]{tree.getAccuracy()}),
                messageProvider.getMessage(params)
        );
    }

    /**
     * Layout is the input labels first, then the target label, then the accuracy; for example,
     * with two field ids the array is [label0, label1, targetLabel, accuracy] and has length 4.
     * The copy length comes from getFieldIds, so arraycopy throws if getFieldLabels returns fewer
     * labels, and addMessage then logs it.
     */
    private Object[] makeParameters(Tree tree) {
        int size = tree.getFieldIds().length;
        Object[] params = new Object[size + 2];
        System.arraycopy(getFieldLabels(tree), 0, params, 0, size);
        params[size] = tree.getDecisionTree().target().getLabel();
        params[size + 1] = tree.getAccuracy();
        return params;
    }

    private String[] getFieldLabels(Tree tree) {
        return tree.getInputFields()
                .stream()
                .map(field -> field.getLabel())
                .toArray(String[]::new);
    }
}
