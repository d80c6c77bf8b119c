/*
 * Maps the protocol's integer codes onto these enums by ordinal, so reordering the constants
 * changes what each code means; an out-of-range code gives RESULT_ERROR, or null for a purchase
 * state.
 */
package com.draderel.subwaysurf;

/** Names of version 2 of the market's in-app billing protocol. */
public class Consts {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			return index >= 0 && index < values().length ? values()[index] : RESULT_ERROR;
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			return index >= 0 && index < values().length ? values()[index] : null;
		}
	}
}
