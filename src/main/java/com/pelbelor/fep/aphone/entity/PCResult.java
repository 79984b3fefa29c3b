package com.pelbelor.fep.aphone.entity;

import java.util.List;

/** An evaluation result: its lines. */
public class PCResult {
    public List<PCLine> lines;
}
