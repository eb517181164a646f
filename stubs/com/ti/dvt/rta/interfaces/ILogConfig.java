/*
 * Stand-in for the analysis framework's log configuration interface: a status for each of the
 * target's log levels.
 */
package com.ti.dvt.rta.interfaces;

import java.util.BitSet;

public interface ILogConfig {

    enum Status { RUNTIME_ON, RUNTIME_OFF }

    void updateFromBitSet(BitSet mask);

    Status getLevelStatus(String level);

    void setLevelStatus(String level, Status status);

    BitSet toBitSet();

    String[] getLogLevels();

    void print();
}
