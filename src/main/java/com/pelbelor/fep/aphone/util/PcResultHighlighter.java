/*
 * Colors a sentence word by word from a speech-evaluation JSON result and puts it into a TextView.
 * The JSON is parsed into PCResult, the words of all lines are flattened, and words of type 4 are
 * dropped. Each remaining word is then searched for in the text from a moving cursor and colored
 * by ScoreAdjustUtil.basicLevelOf with the PracticeWord thresholds. If the result cannot be used,
 * the whole text turns red.
 */
package com.pelbelor.fep.aphone.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.PCWord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.Response;

public class PcResultHighlighter {

    private static boolean highlightEnabled = true;//是否需要高亮
    private static boolean coloringDisabled = false;//是否禁用着色

    /**
     * 按照评测返回字符串中的高亮处理
     *
     * @param text     原字符
     * @param jsonData 评测返回数据
     * @param wordView 单词控件
     */
    public static void highlightPcResult(SpannableString text, String jsonData, TextView wordView) {
        int position = 0;
        PCResult result = Response.getGson().fromJson(jsonData, PCResult.class);
        StringBuilder builder = new StringBuilder(text);
        // Only the first line's word list is null-checked here; a null word list on a later line
        // is skipped inside the loop. The else branch handles an unparsable or empty result.
        if (result != null && result.lines != null && !result.lines.isEmpty() && result.lines.get(0).words != null) {

            List<PCWord> words = new ArrayList<>();
            for (PCLine line : result.lines) {
                if (line.words != null) {
                    words.addAll(line.words);
                }
            }

            for (Iterator<PCWord> iterator = words.iterator(); iterator.hasNext(); ) {
                PCWord word = iterator.next();
                if (word.type == 4) {
                    // Type 4 words are removed before matching, so they never take a span or move
                    // the cursor.
                    iterator.remove();
                }
            }
            for (int i = 0; i < words.size(); i++) {
                PCWord word = words.get(i);
                // Searching from the cursor keeps matches in order, so a repeated word gets its
                // next occurrence; a word that is not found is skipped and leaves the cursor where
                // it was.
                int startIndex = builder.indexOf(word.text, position);
                if (startIndex == -1) {
                    continue;
                }
                position = startIndex + word.text.length();
                if (position + 1 <= builder.length()) {
                    position += 1;
                }
                if (highlightEnabled) {
                    // Level 2 is green, level 0 is red and level 1 is black.
                    if (ScoreAdjustUtil.basicLevelOf((float) word.score, ScoreAdjustUtil.ScoreModule.PracticeWord)==2) {
                        text.setSpan(new ForegroundColorSpan(ColorUtil.TextColor.GREEN.color), startIndex, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if(ScoreAdjustUtil.basicLevelOf((float) word.score, ScoreAdjustUtil.ScoreModule.PracticeWord)==0){
                        text.setSpan(new ForegroundColorSpan(ColorUtil.TextColor.RED.color), startIndex, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else {
                        text.setSpan(new ForegroundColorSpan(ColorUtil.TextColor.BLACK.color), startIndex, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            wordView.setText(text);
        } else {
            text.setSpan(new ForegroundColorSpan(ColorUtil.TextColor.RED.color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordView.setText(text);
        }
    }

}
