/*
 * Checks how PcResultHighlighter colours a SpannableString from a scoring JSON made of lines and
 * words. The spans helper runs the highlighter, lists each ForegroundColorSpan as the text it
 * covers plus green, red or black, and also asserts that the view ends up showing the same text.
 */
package com.pelbelor.fep.aphone.util;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PcResultHighlighterTest {
    private static String spans(String text, String json) {
        SpannableString spannable = new SpannableString(text);
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        PcResultHighlighter.highlightPcResult(spannable, json, view);
        StringBuilder out = new StringBuilder();
        for (ForegroundColorSpan span : spannable.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Colours are matched by value against ColorUtil's GREEN and RED, and any other colour
            // is reported as black.
            String color = span.getForegroundColor() == ColorUtil.TextColor.GREEN.color ? "green"
                    : span.getForegroundColor() == ColorUtil.TextColor.RED.color ? "red" : "black";
            // The covered text is printed as it is, so "go " with a trailing space shows a span
            // reaching up to the next word.
            out.append(text, spannable.getSpanStart(span), spannable.getSpanEnd(span)).append('=').append(color).append(';');
        }
        assertEquals(text, view.getText().toString());
        return out.toString();
    }

    @Test
    public void coloursEachWordByItsScore() {
        // type 4 is dropped; a repeated word is found after the previous match; a missing word is skipped
        assertEquals("go =green;go =black;home=red;", spans("go go home",
                "{\"lines\":[{\"words\":[{\"text\":\"go\",\"score\":9.5},{\"text\":\",\",\"score\":0,\"type\":4},"
                        + "{\"text\":\"go\",\"score\":7.5},{\"text\":\"away\",\"score\":9},{\"text\":\"home\",\"score\":3}]}]}"));
        // a later line without words adds none
        assertEquals("go=green;", spans("go", "{\"lines\":[{\"words\":[{\"text\":\"go\",\"score\":9.5}]},{}]}"));
    }

    @Test
    public void theWholeTextIsRedWithoutWords() {
        // Whether lines is empty or its only line has no words, one red span covers the whole
        // text.
        assertEquals("go home=red;", spans("go home", "{\"lines\":[]}"));
        assertEquals("go home=red;", spans("go home", "{\"lines\":[{}]}"));
    }
}
