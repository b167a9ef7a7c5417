package com.elralio.idcard.android.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NationCodeInfoTest {

    /** Code 31 was misspelt "达翰尔". */
    @Test
    public void daurIsDaWoEr() {
        assertEquals("达斡尔", NationCodeInfo.lstMZ.get("31"));
    }
}
