// Stand-in for the ad SDK's error codes.
package com.inmobi.monetization;

public enum IMErrorCode {
	INVALID_REQUEST
}
