package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.GlobalData;

/**
 * The SDK's own global data, as the services read it.
 */
public interface InternalService {
    GlobalData.Audience getAudience();
}
