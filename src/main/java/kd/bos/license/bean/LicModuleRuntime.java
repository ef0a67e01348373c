/*
 * Ties a module number or app id to its date ranges, fixed at construction; the getter returns the
 * stored list itself, not a copy.
 */
package kd.bos.license.bean;

import java.util.List;

/**
 * 模块运行时：模块编码或应用id的有效期.
 */
public class LicModuleRuntime {
    private String number;
    private List<RangeDate> rangeDates;

    public LicModuleRuntime(String number, List<RangeDate> rangeDates) {
        this.number = number;
        this.rangeDates = rangeDates;
    }

    public List<RangeDate> getRangeDates() {
        return rangeDates;
    }
}
