/*
 * Holds an in-app product's details parsed from a JSON string; the constructor throws
 * JSONException on invalid JSON, and absent fields become empty strings.
 */
package com.belnefen.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppProduct {
   String sku;
   String json;
   String productId;
   String type;
   String price;
   String title;
   String description;

   public InAppProduct(String sku, String json) throws JSONException {
      this.sku = sku;
      this.json = json;
      JSONObject o = new JSONObject(this.json);
      this.productId = o.optString("productId");
      this.type = o.optString("type");
      this.price = o.optString("price");
      this.title = o.optString("title");
      this.description = o.optString("description");
   }

   @Override
   public final String toString() {
      // Prints the raw JSON, not the parsed fields.
      return "SkuDetails:" + json;
   }

}
