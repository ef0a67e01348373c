/*
 * An ArrayList of control-list rows; order and duplicates stay exactly as createByString adds
 * them.
 */
package kd.bos.license.config;

import java.util.ArrayList;

/**
 * 控制清单.
 */
public class AppBizObjGroupCollection extends ArrayList<AppBizObjGroupInfo> {
    private static final long serialVersionUID = 1L;
}
