/*
 * Fields only; titles, values and units are all preformatted text, and contentType picks the row
 * kind.
 */
package com.valbelia.fundo.btnotification.newui2.sport.entity;

/**
 * One row of the sport detail header: distance (1), duration (2) or calories (3).
 */
public class HeaderListItemEntity {
    public int contentType;
    public String itemTitle;
    public String itemValue;
    public String itemValueUnit;
}
