package com.galdelia.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class UtilMessageTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void japaneseForJaJpEnglishOtherwise() {
        Locale.setDefault(Locale.JAPAN);
        assertEquals("DB関連のエラー", UtilMessage.getMessage(UtilMessage.DB_ERROR));
        Locale.setDefault(Locale.JAPANESE);
        assertEquals("db error", UtilMessage.getMessage(UtilMessage.DB_ERROR));
        assertEquals("", UtilMessage.getMessage(0));
    }
}
