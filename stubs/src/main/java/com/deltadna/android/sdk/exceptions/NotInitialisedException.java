// Stand-in for the DeltaDNA SDK's NotInitialisedException: DDNA.instance() before initialise.
package com.deltadna.android.sdk.exceptions;

public class NotInitialisedException extends Exception {
}
