/*
 * Static helpers that wipe sensitive text by overwriting it with '*' in place.
 */
package com.ibm.bi.keymanager.commons.crypto.passwords;

import com.ibm.bi.keymanager.commons.ErrorCode;

import java.lang.reflect.Field;

public class Util {
    private Util() {
    }

    // overwrites the string's internal storage in place, whether it is a char[] or a byte[]
    public static void maskStringContent(String str) {
        try {
            Class<String> type = String.class;
            // Reaches String's private backing array through reflection; any failure to find, open
            // or read it is rethrown as COULD_NOT_MASK_STRING.
            Field valueField = type.getDeclaredField("value");
            valueField.setAccessible(true);
            try{
                char[] value = (char[]) valueField.get(str);
                for (int i = 0; i < value.length; i++) {
                    value[i] = '*';
                }
            }catch (Exception e){
                byte[] value = (byte[]) valueField.get(str);
                for (int i = 0; i < value.length; i++) {
                    value[i] = '*';
                }

            }

        } catch (Exception e) {
            throw ErrorCode.COULD_NOT_MASK_STRING.exception(e);
        }
    }

    public static void maskCharArrayContent(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = '*';
        }
    }


}
