package com.draderel.subwaysurf;

import java.util.function.Consumer;

/** Hands each answer of BillingService to the registered PurchaseObserver. */
public class ResponseHandler {

	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	/** With no observer, the answer is dropped. */
	static synchronized void post(Consumer<PurchaseObserver> answer) {
		PurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.mHandler.post(() -> answer.accept(observer));
		}
	}
}
