/*
 * Empty abstract base that the account and activity models extend.
 */
package com.cyrarex.kaka.catchme.model;

public abstract class CMBaseModel {

}
