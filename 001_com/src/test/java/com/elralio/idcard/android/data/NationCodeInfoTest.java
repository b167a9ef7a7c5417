package com.elralio.idcard.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NationCodeInfoTest {

    @Test
    public void twoDigitCodesOnly() {
        assertEquals("汉", NationCodeInfo.lstMZ.get("01"));
        assertNull(NationCodeInfo.lstMZ.get("1"));
    }

    /** Code 31 was misspelt "达翰尔". */
    @Test
    public void daurIsDaWoEr() {
        assertEquals("达斡尔", NationCodeInfo.lstMZ.get("31"));
    }
}
