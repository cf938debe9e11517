/*
 * Reads settings for one project from a JSON dictionary: ad unit IDs, IAP products and tiers,
 * tags, host and app identifiers. It also builds store, social and credits URLs from them. Product
 * IDs pass through an optional IAP mapping of ID pairs before they are returned. Accessors use
 * org.json opt methods, so a missing string comes back as "" and a missing array or object as
 * null.
 */
package com.fenroren.tsugunai;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel {

	private final JSONObject dictionary;
	/**
	 * The only part of the dictionary the accessors below read. The dictionary must hold an object
	 * under the project key, because the accessors dereference data() without a null check.
	 */
	private final JSONObject projectData;

	ConfigModel(String projectName, JSONObject dictionary) {
		// The key is the last dot-separated part of projectName: "com.fenroren.tsugunai" gives
		// "tsugunai". A name with no dot is used whole.
		String key = projectName.split("\\.")[projectName.split("\\.").length - 1];

		this.dictionary = dictionary;
		this.projectData = dictionary.optJSONObject(key);
	}

	public JSONObject data() {
		return this.projectData;
	}

	/**
	 * Builds the store page URL from the androidAppId of the app section.
	 */
	public String getReviewUrl() {
		return String.format("market://details?id=%s", getAppID());
	}

	public String getFBScheme() {
		return "fb://page/100000000000001";
	}

	public String getTwitterScheme(String name) {
		return String.format("twitter://user?screen_name=%s", name);
	}

	public String getWeiboScheme(String uid) {
		return String.format("sinaweibo://userinfo?uid=%s", uid);
	}

	public String getWeiboFallbackURL(String uid) {
		return String.format("https://www.weibo.com/u/%s", uid);
	}

	public String getQQScheme(String uin, String key) {
		return String.format("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=%s&key=%s&card_type=group&source=external", uin, key);
	}

	public String getFBFallbackURL() {
		return "https://www.facebook.com/examplestudio";
	}

	public String getTwitterFallbackURL(String name) {
		return String.format("https://www.twitter.com/%s", name);
	}

	public String getNewsUrl() {
		return "https://news.gamestudio.example/news?gameKey={{.GameKey}}&lang={{.Lang}}";
	}

	public String getPrivacyPolicyUrl() {
		return "https://gamestudio.example/privacy/en.html";
	}

	public String getCreditsGetUrl() {
		// With host H and game id G, this gives "H/games/G/credits", the same string that
		// getCreditsPostUrl builds.
		return String.format("%s/games/%s/credits", getHost(), getGameID());
	}

	public String getCreditsPostUrl() {
		return String.format("%s/games/%s/credits", getHost(), getGameID());
	}

	public String getCreditOrderUrl(String crash_id) {
		return String.format("%s/games/%s/credits/%s", getHost(), getGameID(), crash_id);
	}

	public String getAppUrl(String appId) {
		// An empty app ID yields "" instead of a store URL, and a null ID throws.
		if (appId.isEmpty()) {
			return "";
		} else {
			return String.format("market://details?id=%s", appId);
		}
	}

	public JSONArray getTags() {
		return data().optJSONArray("tags");
	}

	public JSONArray getPremiumTags() {
		// Falls back to "tags" only when the key is absent. A present key holding a non-array
		// value gives null.
		if (data().has("premium_tags")) {
			return data().optJSONArray("premium_tags");
		} else {
			return getTags();
		}
	}

	public JSONArray getNonPremiumTags() {
		if (data().has("non_premium_tags")) {
			return data().optJSONArray("non_premium_tags");
		} else {
			return getTags();
		}
	}

	public boolean hasTag(String tag) {
		JSONArray tags = data().optJSONArray("tags");
		for (int i = 0; i < tags.length(); i++) {
			// Uses equals on each element, so only a string equal to tag matches: the number 1
			// does not match "1".
			if (tags.opt(i).equals(tag)) {
				return true;
			}
		}
		return false;
	}

	public JSONObject getAds() {
		return data().optJSONObject("ads");
	}

	public String getBannerAdUnitID() {
		// Each ads entry holds per-platform IDs, and only its "android" value is read. It becomes
		// "" when that field is missing.
		return getAds().optJSONObject("banner").optString("android");
	}

	public String getTabletBannerAdUnitID() {
		return getAds().optJSONObject("tabletBanner").optString("android");
	}

	public String getInterstitialAdUnitID() {
		return getAds().optJSONObject("interstitial").optString("android");
	}

	public String getRewardedAdUnitID() {
		return getAds().optJSONObject("rewarded").optString("android");
	}

	public String getHost() {
		return data().optString("host");
	}

	public JSONObject getApp() {
		return data().optJSONObject("app");
	}

	public JSONArray getCredits() {
		return data().optJSONArray("credits");
	}

	public String getAppID() {
		return getApp().optString("androidAppId");
	}

	public String getGameID() {
		return getApp().optString("id");
	}

	public JSONObject getIAP() {
		return data().optJSONObject("iap");
	}

	public boolean hasMapping() {
		return getIAP().has("mapping");
	}

	/**
	 * The mapping is a list of two-element arrays, and the first pair whose matched side equals
	 * productId wins. With [["a","b"]], "a" maps to "b", and "b" maps to "a" when reverse is true.
	 * An ID with no match comes back unchanged.
	 */
	public String mapIAPProduct(String productId, boolean reverse) {
		if (hasMapping()) {
			int from = reverse ? 1 : 0;
			int to = reverse ? 0 : 1;

			JSONArray mapping = getIAP().optJSONArray("mapping");
			for (int i = 0; i < mapping.length(); i++) {
				JSONArray tuple = mapping.optJSONArray(i);

				if (tuple.optString(from).equals(productId)) {
					return tuple.optString(to);
				}
			}
		}
		return productId;
	}

	public JSONArray mapIAPProducts(JSONArray productIds, boolean reverse) {
		// Without a mapping the argument array itself is returned; with one, a new array is built.
		if (!hasMapping()) {
				return productIds;
		}
		JSONArray mapped = new JSONArray();
		for (int i = 0; i < productIds.length(); i++) {
			mapped.put(mapIAPProduct(productIds.optString(i), reverse));
		}
		return mapped;
	}

	public JSONArray getIapProducts() {
		return mapIAPProducts(getIAP().optJSONArray("products"), false);
	}

	public JSONArray getSponsorTiers() {
		return mapIAPProducts(getIAP().optJSONArray("tiers"), false);
	}

	private JSONObject getAdsRemoves() {
		return getIAP().optJSONObject("adsRemoval");
	}

	public String premiumUnlock() {
		return getIAP().optString("premiumUnlock");
	}

	public JSONArray getForcedAdsRemoves() {
		return mapIAPProducts(getAdsRemoves().optJSONArray("forced"), false);
	}

	public JSONArray getRewardedAdsRemoves() {
		return mapIAPProducts(getAdsRemoves().optJSONArray("rewarded"), false);
	}

	/**
	 * Converts the mapped product list to a String array; elements that are not strings become
	 * their string form through optString.
	 */
	public String[] getIapProductStrings() {
		JSONArray iapProducts = getIapProducts();
		String[] products = new String[iapProducts.length()];
		for(int i = 0; i < iapProducts.length(); i++){
			products[i] = iapProducts.optString(i);
		}
		return products;
	}

	public JSONObject getMockPrices() {
		JSONObject mockPrices = getIAP().optJSONObject("mockPrices");
		// Returns an empty object when no mock prices are configured, so callers need no null
		// check.
		if (mockPrices == null) {
			return new JSONObject();
		} else {
			return mockPrices;
		}
	}
}
