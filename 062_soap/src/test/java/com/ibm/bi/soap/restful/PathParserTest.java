package com.ibm.bi.soap.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathParserTest {

    /** The personal folder's own name is skipped; a doubled quote inside it must not shift the scan. */
    @Test
    void personalFolderNameWithDoubledQuoteIsSkippedWhole() {
        assertEquals(".my_folders%2FR", PathParser.parseSearchPathIntoPath("CAMID(\"::a\")/folder[@name='It''s']/report[@name='R']"));
        assertEquals(".my_folders%2FR", PathParser.parseSearchPathIntoPath("CAMID(\"::a\")/folder[@name='Bob''']/report[@name='R']"));
    }
}
