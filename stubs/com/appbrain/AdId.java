// Stand-in for the AppBrain SDK's ad placement ids (an ad service, not served).
package com.appbrain;

public enum AdId
{
	EXIT
}
