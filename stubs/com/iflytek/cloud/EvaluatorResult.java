/*
 * Stand-in: an evaluation's result, as JSON: {"total_score": "81", "words": [{"content": "apple",
 * "score": "90"}, ...]}.
 */
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String result;

    public EvaluatorResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
