/*
 * Lists four preview kinds as constants with no data or behaviour attached.
 */
package com.belrono.wwallpro.walpmodel.enums;

public enum PREVIEW_TYPE {

    ICO_V,
    ICO_H,
    PIC_V,
    orsrc;

}
