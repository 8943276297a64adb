package com.ibm.bi.util.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

class PromptUtilTest {

    private static final String RESPONSE = "<selectValue specname=\"selectValue\" parameter=\"p_Agent\"><selectOptions>"
            + "<sv useValue=\"[consumer].[Agent 1768]\" displayValue=\"Agent 1768\" ></sv></selectOptions>";

    private static String values(String response, String type, String mode, String prompts) {
        JsonArray array = JsonParser.parseString(prompts).getAsJsonArray();
        return new PromptUtil(response, LoggerFactory.getLogger(PromptUtilTest.class), type, mode)
                .callGetPromptParametersValuesFunc(array);
    }

    @Test
    void aValueNotInTheResponseIsSentAsItsOwnUseValue() {
        String single = values(RESPONSE, "value", null, "[{\"name\":\"p_Agent\",\"value\":\"Agent 99\"}]");
        assertTrue(single.contains("<bus:use xsi:type=\"xsd:string\">Agent 99</bus:use>"), single);

        String multi = values(RESPONSE, "value-multiselect", null, "[{\"name\":\"p_Agent\",\"value\":\"Agent 1768, Agent 99\"}]");
        assertTrue(multi.contains("<bus:use xsi:type=\"xsd:string\">[consumer].[Agent 1768]</bus:use>"), multi);
        assertTrue(multi.contains("<bus:use xsi:type=\"xsd:string\">Agent 99</bus:use>"), multi);
    }

    @Test
    void aRandomPromptWithAnEmptySelectListIsLeftOut() {
        String empty = "<selectValue specname=\"selectValue\" parameter=\"p_Agent\"><selectOptions></selectOptions>";
        assertEquals("", values(empty, "value", "random", "[{\"name\":\"p_Agent\"}]"));
    }
}
