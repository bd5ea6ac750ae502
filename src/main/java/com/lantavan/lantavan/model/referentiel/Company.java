/*
 * Empty serializable type that Route stores and writes into its Parcel.
 */
package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

public class Company implements Serializable {
}
