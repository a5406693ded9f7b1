/*
 * Packs a purchase validation result into a JSON object and passes it to Unity as
 * OnValidateResponse through ServiceManager's unitySyncMessage.
 */
package com.privotec.publishingsdk.unity;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.PurchaseValidationDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityPurchaseValidationDelegate implements PurchaseValidationDelegate {
    @Override
    public void validationResponse(String price, String currency, String productId, Boolean status) {
        Map<String, Object> jsonData = new HashMap<String, Object>();
        jsonData.put("price", price);
        jsonData.put("currency", currency);
        jsonData.put("productId", productId);
        // Stored as a Boolean, so the JSON holds an unquoted true or false. For example, price
        // "0.99", currency "USD", productId "gems" and status true give the keys price, currency,
        // productId and valid, in no fixed order.
        jsonData.put("valid", status);
        JSONObject jsonObject = new JSONObject(jsonData);
        ServiceManager.instance().unitySyncMessage("OnValidateResponse", jsonObject.toString());
    }
}
