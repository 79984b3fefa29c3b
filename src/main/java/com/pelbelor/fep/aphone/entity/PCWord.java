package com.pelbelor.fep.aphone.entity;

/** One evaluated word: its text, score and type. */
public class PCWord {
    public String text;
    public double score;
    public int type;
}
