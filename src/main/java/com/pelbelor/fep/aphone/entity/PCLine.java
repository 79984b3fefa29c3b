package com.pelbelor.fep.aphone.entity;

import java.util.List;

/** One evaluated line: its words. */
public class PCLine {
    public List<PCWord> words;
}
