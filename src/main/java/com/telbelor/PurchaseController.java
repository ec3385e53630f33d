/*
 * Runs in-app purchases through the Google Play Billing client for one activity and reports the
 * results to the game through Callback and to several analytics SDKs. setupService must run first:
 * it sorts the product ids in _skus into consumable and full-unlock maps, builds the billing
 * client and connects. Once connected, it loads product details into the shared productListDetails
 * list and replays purchases the account already owns. buy and buyItem launch the purchase flow on
 * the UI thread. The client then calls purchasesUpdatedListener, which passes each purchase to
 * readPurchase to acknowledge or consume it, then to sendSDKtransaction for Firebase, AppsFlyer
 * and DTDAnalytics events. The notification_* methods react to NotificationCenter messages by
 * updating flags and calling Callback.
 */
package com.telbelor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.eltenix.analytics.external.analytics.DTDCustomEventParameters;
import com.telbelor.NotificationCenter.Notification;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseController {

	private static final String TAG = "PurchaseController";
	/**
	 * Key string passed unchanged to AppsFlyer's validateAndLogInAppPurchase in
	 * sendSDKtransaction, together with the purchase signature and original JSON.
	 */
	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAx8PGP0ETMd4qjvopOb8rUBLCFr+VGYP302DP83F5XjMvZyN4MMcd8bCCxZgZWO12Kzfzsbqz8e07POTgWb/lXUnOjJZuNy05xwmwbDZ4zEQ/O7IW+Ar9K69ZyTTTQt9yk7qvNwtl+s3ZYTSlotuCOevx8MdIOKGUclf1tNA/fEfEc9hc7bx6zv5PXLINYT6pEiyKPhV1XsoaiK5BtrDpHPPxIFXfGrrgPVf/kbkl0hM2XHpIpmYW3NiieNApinZ7rZUKBavA2il+qZ18eTbrkCbQ+nBFQxRro+71utIGmJUhjL0sJ2dPyMKX+ulz0BFQE1FHyi4Bpc+KtialktvJFwIDAQAB";
	/**
	 * Returned by getBuyWallSku when _nonconsumable_skus is empty, and sent as af_content_id with
	 * every transaction in sendSDKtransaction, whatever was bought.
	 */
	public static String productId = "com.elephantgames.sitfshiddenobjects.googf2p.unlock_content";
	/**
	 * Lazily creates the one shared controller; synchronized so that two threads calling at once
	 * cannot both see null and build two instances.
	 */
	public static synchronized PurchaseController getInstance()
	{
		if ( instance == null )
		{
			instance = new PurchaseController( );
		}
		
		return instance;
	}
	
	/**
	 * Private so the only instance comes from getInstance; it does no setup, which is left to
	 * setupService.
	 */
	private PurchaseController( )
	{

		Log.d( TAG, "PurchaseController create instance" );
	}
	private static PurchaseController instance = null;
	/**
	 * Fixed store name; isStoreGoogle compares it to the same word case-insensitively, so that
	 * check is always true here.
	 */
	public static String getStoreName()
	{
		return "Google";
	}
	//в зависимости от типа платежной платформы, для которой создается версия игры
	public static boolean isStoreGoogle() 	{ return getStoreName().equalsIgnoreCase("Google");		}
	

	/**
	 * Activity given to setupService; used to run dialogs and purchase flows on the UI thread and
	 * as the context for analytics, so every method touching it needs setupService called first.
	 */
	private NeActivity _activity;
	/**
	 * Built in setupService and null before that, so the query, consume and acknowledge calls
	 * depend on setup having run.
	 */
	private BillingClient mBillingClient;
	private static final int REQUEST_CODE_BUY = 1234;
	
	/**
	 * Rebuilds all_skus as the union of both maps; keys are short names from getPostfixProduct, so
	 * a key present in both maps keeps the consumable id because that map is added last.
	 */
	private void initializeInventory() // Инициализировать реестр покупок
	{
		all_skus = new HashMap< String, String >();
		all_skus.putAll( _nonconsumable_skus );
		all_skus.putAll( _consumable_skus );
		
		Log.d( TAG, "initializeInventory end" );
	}
	// получить «внутренние покупки», определенные для текущей площадки:
	private HashMap<String, String> getMergedSKUs( )
	{
		// Same union as all_skus but a new map on each call and in the opposite order, so on a
		// shared key the full-unlock id wins.
		HashMap<String, String> result = new HashMap<String, String>();
		result.putAll( _consumable_skus );
		result.putAll( _nonconsumable_skus );
		
		return result;
	}
	//получить продукт полной версии (buy wall) для текущей площадки
	public String getBuyWallSku( )
	{
		// Returns the value of whichever entry HashMap iteration yields first, which is the only
		// one when a single full-unlock id exists. With the current _skus no id ends in
		// unlock_content, so the map is empty and productId is returned.
		for( Map.Entry<String, String> item_data: _nonconsumable_skus.entrySet() ) {
			return item_data.getValue();
		}
		
		return productId;
	}

	//получить сам идентификатор для своего внутреннего названия покупки
	public String getItemSkuFromName( String sItemName )
	{
		// Matches either the short name (a key such as lot_2) or the full product id (the value)
		// and returns the full id. Only consumables are searched; an unknown name yields an empty
		// string, which matches no product, so getBuyGameProductDetailsIndex falls back to index
		// 0.
		for( Map.Entry<String, String> entry: _consumable_skus.entrySet() ) 
		{
			if ( sItemName.compareTo( entry.getKey() ) == 0
					|| sItemName.compareTo( entry.getValue() ) == 0 )
			{
				return entry.getValue();
			}
		}
		
		return "";
	}
	//получить последнюю часть идентификатора покупки (после последней точки)
	public final String getPostfixProduct( String product )
	{
		// Repeatedly drops everything up to and including the first dot until none is left.
		// Example: a.b.lot_3 becomes b.lot_3, then lot_3. A string with no dot is returned
		// unchanged; an empty string stays empty.
		int dp = product.indexOf( "." );
		while( dp != -1 )
		{
			product = product.substring( dp + 1 );
			dp = product.indexOf( "." );						
		}
		return product;
	}
	// проверка: это может быть идентификатор «внутренняя покупка»? – возвращает true, если да
	public final boolean checkBuyItem( String sItemName )
	{
		// Compares only against full ids, unlike getItemSkuFromName, so a short name such as lot_1
		// gives false.
		for( Map.Entry<String, String> entry: _consumable_skus.entrySet() ) 
		{
			if ( sItemName.compareTo( entry.getValue() ) == 0 )
				return true;
		}
		
		return false;
	}
	// проверка: это может быть идентификатор, который дает полную версию (фулл анлок)? – возвращает true, если да
	public final boolean checkFullUnlockId( String sPurchaseID )
	{
		// Compares against full ids in _nonconsumable_skus; with the current _skus that map is
		// empty, so every id gives false.
		for( Map.Entry<String, String> entry: _nonconsumable_skus.entrySet() ) 
		{
			if ( sPurchaseID.compareTo( entry.getValue() ) == 0 )
				return true;
		}

		return false;
	}
	
	/**
	 * True after the connection callback or the init notification, and false again after a
	 * disconnect; buy and buyItem refuse to launch a flow without it.
	 */
	public boolean IsInitializeBilling( )
	{
		return _billing_initialize_succeeded;
	}
	public boolean isBuyWallPurchased() {
		return Callback.IsPortIapPur();
	}
	


	// инициализация покупок
	public final void setupService( NeActivity activity )
	{
		// Must run before any other method; it stores the activity and rebuilds both sku maps from
		// _skus on every call.
		_activity = activity;
		Log.d( TAG, " - onCreate: setupService" );
	
		_consumable_skus = new HashMap< String, String >();
		_nonconsumable_skus = new HashMap< String, String >();
		
		// Sorts the ids by their last segment: an id ending in unlock_content becomes the
		// full-unlock product, and all others become consumables. For the five lot_N ids this
		// yields keys lot_1 to lot_5 in _consumable_skus and leaves _nonconsumable_skus empty.
		for(int i = 0; i < _skus.size(); ++i)
		{
			String sKey = _skus.get(i);
			sKey = getPostfixProduct(sKey);
			
			if(sKey.compareTo("unlock_content") == 0)
			{
				_nonconsumable_skus.put(sKey, _skus.get(i));
				Log.d( TAG, "_nonconsumable_skus[" + sKey + "]:" + _nonconsumable_skus.get(sKey));
			} else {
				_consumable_skus.put(sKey, _skus.get(i));
				Log.d( TAG, "_consumable_skus[" + sKey + "]:" + _consumable_skus.get(sKey));
			}
		}
		
		// The maps are complete before the client exists, so no billing callback can see them half
		// filled.
		initializeInventory();

		// enablePendingPurchases lets the client deliver purchases in the PENDING state;
		// readPurchase grants nothing until a purchase is PURCHASED.
		mBillingClient = BillingClient.newBuilder(activity)
				.setListener( purchasesUpdatedListener )
				.enablePendingPurchases()
				.build();

		mBillingClient.startConnection( new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished( BillingResult billingResult )
			{
				// The flag and the success notification are set for any setup result; only an OK
				// code goes on to load product details and owned purchases.
				_billing_initialize_succeeded = true;
				Log.d( TAG, "onServiceConnected _billing_initialize_succeeded:" + _billing_initialize_succeeded );
				NotificationCenter.sharedInstance().postNotification( NotificationCenter.NotificationID.NotificationBillingInitSucceeded,  null );
				if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
				{
					// The billing client is ready. You can query purchases here.
					querySkuDetails();
					// Both queries are asynchronous, so _billing_check_purchase_complete becomes
					// true before either one has answered.
					queryPurchases();
					_billing_check_purchase_complete = true;
				}
			}
			@Override
			public void onBillingServiceDisconnected()
			{
				// A disconnect clears the flag so buy and buyItem stop launching flows; no
				// reconnect is attempted here.
				_billing_initialize_succeeded = false;
				Log.d( TAG, "onServiceDisconnected _billing_initialize_succeeded:" + _billing_initialize_succeeded );
				NotificationCenter.sharedInstance().postNotification( NotificationCenter.NotificationID.NotificationBillingInitFailed,  null );
			}
		});
	
		initializeInventory();
		
		// Subscribes to the init-succeeded notification that onBillingSetupFinished posts; the
		// string matches the handler method's name below. destroyUsingService removes the
		// subscription.
		NotificationCenter.sharedInstance().addObserver( this, "notification_billing_init_succeeded",
				NotificationCenter.NotificationID.NotificationBillingInitSucceeded, null );
	}
	// Функция очистки
	public final void destroyUsingService( ) 
	{
		Log.d( TAG, "Call: destroyUsingService" );
		// endConnection is called only if setup created a client; the observer is removed either
		// way.
		if ( mBillingClient!= null )
		{
			mBillingClient.endConnection();
		}
			
		NotificationCenter.sharedInstance().removeObserver( this );	
	}
	//реализация паузы на основе платежной системы
	public final void pauseUsingService( ) 
	{
		// Only logs, leaving the billing connection untouched; the same holds for the resume,
		// stop, start and cleanup calls below.
		Log.d( TAG, "Call: pauseUsingService" );
	}
	// платежная система возобновления
	public final void resumeUsingService( ) 
	{
		Log.d( TAG, "Call: resumeUsingService" );
	}
	// сервис остановки
	public final void stopUsingService( ) 
	{
		Log.d( TAG, "Call: stopUsingService" );		
	}
	// сервис запуска
	public final void startUsingService( ) 
	{
		Log.d( TAG, "Call: startUsingService" );		
	}
	// платежные услуги очистки
	public final void cleanupService( ) 
	{
		Log.d( TAG, "Call: cleanupService" );
	}

	private void querySkuDetails() {
		// Requests details for every full id in _skus as a one-time (INAPP) product, all in a
		// single query.
		ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
		for (String sKey : _skus) {
			list.add(
					QueryProductDetailsParams.Product.newBuilder()
							.setProductId(sKey)
							.setProductType(BillingClient.ProductType.INAPP)
							.build());
		}

		ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(list);

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

		ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {

			@Override
			public void onProductDetailsResponse(BillingResult billingResult,
												 List<ProductDetails> productDetailsList) {
				Log.i(TAG, "onProductDetailsResponse");
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// Details are stored only on the first successful answer; later answers return
					// here, so the shared list keeps its first contents and order, which buy and
					// getBuyGameProductDetailsIndex index into.
					if (productListDetails != null && productListDetails.size() > 0) {
						Log.d(TAG, "querySkuDetails productDetailsList != null");
						return;
					}
					productListDetails.addAll(productDetailsList);

					for (ProductDetails productDetails : productDetailsList) {
						Log.i(TAG, "mProductDetailsMap productDetails.getProductId() = " + productDetails.getProductId() + "; getPrice = " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + " state:");
					}
				}
			}

		};

		mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
	}

	private void queryPurchases() {
		// Query for existing in-app products that have been purchased.
		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build();
		// Replays purchases the account already owns. Each purchase's token is stored in
		// tokenForReset, so the last one listed wins, and a full-unlock id marks the game as
		// bought through payComplete. Consumables found here are neither consumed nor reported.
		mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				if(purchases != null && !purchases.isEmpty())
				{
					for(int i = 0; i < purchases.size(); i++)
					{
						// Only the first product of each purchase is read.
						String sPurchaseID = purchases.get(i).getProducts().get(0);
						String sToken = purchases.get(i).getPurchaseToken();
						tokenForReset = sToken;
						Log.d( TAG, " product purchase yet! :" + sPurchaseID);
						if(checkFullUnlockId(sPurchaseID))
							payComplete();
					}
					
				} else {
					Log.d( TAG, "onQueryPurchasesResponse  purchases.isEmpty or null"+" _billing_initialize_succeeded:"+_billing_initialize_succeeded);
				}
			}
		});

	}
	/**
	 * Called by the billing client after each launchBillingFlow; the whole body is wrapped so that
	 * any exception ends in payCanceled.
	 */
	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			boolean mIsBuyItem = false;
			int responseCode = billingResult.getResponseCode();
			Log.i(TAG, "onPurchasesUpdated responseCode = " + responseCode + "; purchases = " + purchases);

			try {
				String sPurchaseID = "";
				if (purchases != null) {
					// After this loop sPurchaseID holds the first product of the last purchase,
					// and both mIsBuyItem and the item failure callbacks use only that one.
					for (Purchase mPurchases : purchases) {
						sPurchaseID = mPurchases.getProducts().get(0);
					}
					mIsBuyItem = checkBuyItem(sPurchaseID);
				}
				// The switch mostly logs; only USER_CANCELED and ITEM_ALREADY_OWNED act. The block
				// after it still runs for every code, so those two also reach it. For example, a
				// cancel with a null list also calls payCanceled and
				// backCallPurchaseFailItem("empty").
				switch (responseCode) {
					case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
						Log.i(TAG, "responseCode SERVICE_TIMEOUT");
						break;
					case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
						Log.i(TAG, "responseCode FEATURE_NOT_SUPPORTED");
						break;
					case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
						Log.i(TAG, "responseCode SERVICE_DISCONNECTED");
						break;
					case BillingClient.BillingResponseCode.OK:
						Log.i(TAG, "responseCode OK");
						break;
					case BillingClient.BillingResponseCode.USER_CANCELED:
						Log.i(TAG, "responseCode USER_CANCELED");
						if (mIsBuyItem)
							backCallPurchaseFailItem(getPostfixProduct(sPurchaseID));
						else
							payCanceled();
						break;
					case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
						Log.i(TAG, "responseCode SERVICE_UNAVAILABLE");
						break;
					case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
						Log.i(TAG, "responseCode BILLING_UNAVAILABLE");
						break;
					case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
						Log.i(TAG, "responseCode ITEM_UNAVAILABLE");
						break;
					case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
						Log.i(TAG, "responseCode DEVELOPER_ERROR");
						break;
					case BillingClient.BillingResponseCode.ERROR:
						Log.i(TAG, "responseCode ERROR");
						break;
					case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
						Log.i(TAG, "responseCode ITEM_ALREADY_OWNED");
						// An already-owned response counts as the full unlock, whatever product it
						// concerns.
						payComplete();
						Callback.fullBack();
						break;
					case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
						Log.i(TAG, "responseCode ITEM_NOT_OWNED");
						break;
				}

				// Only an OK code with a list reaches readPurchase. A list with any other code is
				// a failure of the item or of the full purchase, and a null list is reported as an
				// empty failure.
				if (purchases != null && responseCode == BillingClient.BillingResponseCode.OK) {
					for (Purchase purchase : purchases) {
						Log.i(TAG, "onPurchasesUpdated mPurchases.getProducts() = " + purchase.getProducts().get(0) + "; getPurchaseState = " + purchase.getPurchaseState() );
						readPurchase(purchase);
					}
				} else if (purchases != null) {
					if (mIsBuyItem)
						backCallPurchaseFailItem(getPostfixProduct(sPurchaseID));
					else
						payCanceled();
				} else {
					payCanceled();
					backCallPurchaseFailItem("empty"); // пустая покупка
				}
			} catch (Exception exception) {
				Log.e(TAG, "onPurchasesUpdated:" + (exception.getMessage() == null ? "onPurchasesUpdated failed!" : exception.getMessage()));
				payCanceled();
			}
		}
	};

	/**
	 * Written by the connection callbacks and the init notification handlers; buy and buyItem read
	 * it before launching a flow.
	 */
	public boolean _billing_initialize_succeeded = false;
	public boolean _billing_check_purchase_complete = false;
	// списки идентификаторов товаров к покупке
	public static HashMap< String, String > _consumable_skus = null;
	public static HashMap< String, String > _nonconsumable_skus = null;
	/**
	 * Union of both maps, rebuilt by initializeInventory.
	 */
	public static HashMap< String, String > all_skus = null;
	private static SharedPreferences _shared_preferences;
	private static SharedPreferences.Editor _preferences_editor;

	
	/**
	 * Product details in the order the billing client returned them; filled once by
	 * querySkuDetails and read by index in buy, buyItem, sendSDKtransaction and
	 * GetValidProductsDataFromSource. Empty until that answer arrives.
	 */
	private static List<ProductDetails> productListDetails = new ArrayList<>();
	private static boolean _user_triggered_purchase = false;
	/**
	 * Set by the restore handlers when a restored id equals getBuyWallSku and cleared in
	 * notification_productinformation; it decides the result that notification_restore_completed
	 * reports.
	 */
	private static boolean _buy_wall_sku_restored = false;
	private boolean _purchase_state_update_requested = false;
	
	/**
	 * Full product ids offered in the store; setupService derives the short names lot_1 to lot_5
	 * from their last segment.
	 */
	private static List<String> _skus = Arrays.asList(
		"com.elephantgames.sitfshiddenobjects.googf2p.lot_1",
		"com.elephantgames.sitfshiddenobjects.googf2p.lot_2",
		"com.elephantgames.sitfshiddenobjects.googf2p.lot_3",
		"com.elephantgames.sitfshiddenobjects.googf2p.lot_4",
		"com.elephantgames.sitfshiddenobjects.googf2p.lot_5"
	);
		

	//покупка контента за деньги
	private String tokenForReset = "";
	/**
	 * Starts the purchase flow for whatever product is first in productListDetails. If the list is
	 * still empty, get(0) throws inside the runnable and the catch calls payCanceled. When billing
	 * is not connected, payCanceled is called at once.
	 */
	public void buy()
	{
		Log.i(TAG, "buy ");
		if(_billing_initialize_succeeded)
		{
			_user_triggered_purchase = true;
			// launch the purchase flow
			_activity.runOnUiThread( new Runnable( )
			{
				@Override
				public void run()
				{
					try {
							ImmutableList productDetailsParamsList =
									ImmutableList.of(
											BillingFlowParams.ProductDetailsParams.newBuilder()
													.setProductDetails(productListDetails.get(0))
													.build()
									);

							BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(productDetailsParamsList)
									.build();

							mBillingClient.launchBillingFlow(_activity, billingFlowParams);


					} catch( Exception exception ) {
						Log.e( TAG, "buy:" + ( exception.getMessage( ) == null ? "buy failed!" : exception.getMessage( ) ) );
						payCanceled();
					}
				}} );
				
		}
		else
		{
			payCanceled();
			Log.i(TAG, "NOT buy _billing_initialize_succeeded:FALSE" );
		}
	}

	//индекс товара в списке по названию покупки (0, если не найден)
	public int getBuyGameProductDetailsIndex(String sItemName) {
		// Falls back to 0 for an empty list or an unknown name, so callers get the first product
		// instead of an error. Example: lot_3 resolves to its full id and to the index of the
		// matching details, while lot_9 gives 0. An empty list still makes the caller's get(0)
		// throw.
		if (productListDetails == null || productListDetails.size() == 0)
			return 0;
		String sPurchaseID = getItemSkuFromName(sItemName);
		for (int i = 0; i < productListDetails.size(); i++)
			if (sPurchaseID.compareTo(productListDetails.get(i).getProductId()) == 0)
				return i;
		return 0;
	}

	/**
	 * Same flow as buy, but picks the product by short or full name through
	 * getBuyGameProductDetailsIndex. Failures are reported for the given name through
	 * backCallPurchaseFailItem instead of payCanceled.
	 */
	public void buyItem(String sItemName )
	{
		Log.i(TAG, "buyItem sItemName:" + sItemName );
		if(_billing_initialize_succeeded)
		{
			_user_triggered_purchase = true;
			// launch the purchase flow
			_activity.runOnUiThread( new Runnable( )
			{
				@Override
				public void run()
				{
					try {

							ImmutableList productDetailsParamsList =
									ImmutableList.of(
											BillingFlowParams.ProductDetailsParams.newBuilder()
													.setProductDetails(productListDetails.get(getBuyGameProductDetailsIndex(sItemName)))
													.build()
									);

							BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(productDetailsParamsList)
									.build();

							mBillingClient.launchBillingFlow(_activity, billingFlowParams);

					} catch( Exception exception ) {
						Log.e( TAG, "buyItem:" + ( exception.getMessage( ) == null ? "buyItem failed!" : exception.getMessage( ) ) );
						backCallPurchaseFailItem(sItemName);
					}
				}} );
			
		}
		else
		{
			backCallPurchaseFailItem(sItemName);
			Log.i(TAG, "NOT buy _billing_initialize_succeeded:FALSE" );

		}
	}
	/**
	 * Shows the failure dialog on the UI thread using texts looked up through Callback; an
	 * exception is only logged.
	 */
	public void purchaseFailedDialog()
	{
		_activity.runOnUiThread( new Runnable( )
		{
			@Override
			public void run( )
			{
				try
				{
					String title     = Callback.getStringById( "str_inapp_purchase" );
					String message   = Callback.getStringById( "str_purchase_failed" );
					String buttonOk = Callback.getStringById( "common_cancel" ); //OK Cancel
					AlertDialogBuilder.operationFailedDialog( _activity, title, message, buttonOk );
				}
				catch ( Exception exception )
				{
					Log.e( TAG, "purchaseFailedDialog:" + ( exception.getMessage( ) == null ? "purchaseFailedDialog failed!" : exception.getMessage( ) ) );
				}
			}
		} );
	}
	
	//потрачено с учетом токена покупки
	public void consumePurchase( final String token )
	{
		Log.i(TAG, "consumePurchase purchaseToken:" + token );
		// Consuming lets a consumable be bought again. The listener ignores the token it receives
		// and reports success or failure for currentSkuForbuy as it reads at answer time, so
		// callers must set that field first. When called from resetAndroidBuy the field may still
		// be empty, and its short name is then empty too.
		ConsumeParams consumeParams =
			ConsumeParams.newBuilder()
			.setPurchaseToken(token)
			.build();

		ConsumeResponseListener listener = new ConsumeResponseListener()
		{
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
			{
				if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
				{
					Log.i(TAG, "consumePurchase OK" );
					backCallPurchaseItem(getPostfixProduct(currentSkuForbuy));
				}
				else {
					Log.i(TAG, "consumePurchase Failed" );
					backCallPurchaseFailItem(getPostfixProduct(currentSkuForbuy));
 				}
			}
		};

		mBillingClient.consumeAsync(consumeParams, listener);
	}
	/**
	 * Full id of the consumable being consumed; readPurchase sets it just before calling
	 * consumePurchase.
	 */
	private String currentSkuForbuy = "";

	//обработка данных покупки
	private void readPurchase(Purchase purchase )
	{
		// Handles one purchase from an OK update. Only the PURCHASED state grants anything: a full
		// unlock calls payComplete, keeps its token for resetAndroidBuy and is acknowledged if
		// needed, while a consumable is consumed, which triggers the item callback. PENDING and
		// other states become an item failure or payCanceled.
		Log.i(TAG, "readPurchase" );
		final String sPurchaseID = purchase.getProducts().get(0);
		boolean checkBuyItem_res = checkBuyItem(sPurchaseID);
		try
		{
			String sOrderId = purchase.getOrderId();
			String sPackageName = purchase.getPackageName();
			String sProductId = purchase.getOrderId();
			long dwPurchaseTime = purchase.getPurchaseTime();
			int purchaseState =  purchase.getPurchaseState();
			String extraData = purchase.getDeveloperPayload();
			String token = purchase.getPurchaseToken();
			//TODO the purchase must be verified in some secure way
			Log.i(TAG, "readPurchase sPurchaseId:"+sPurchaseID+" purchaseState:"+purchaseState);

			// Logging only; the decision below reads the state again.
			switch (purchaseState) {
				case Purchase.PurchaseState.PENDING:
					Log.i(TAG, "PurchaseState PENDING" );
					break;
				case Purchase.PurchaseState.PURCHASED:
					Log.i(TAG, "PurchaseState PURCHASED" );
					break;
				case Purchase.PurchaseState.UNSPECIFIED_STATE:
					Log.i(TAG, "PurchaseState UNSPECIFIED_STATE" );
					break;
			}

			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
			{
				if(checkFullUnlockId(sPurchaseID)
				){
					Log.i(TAG, "readPurchase setInUp true" );
					payComplete();
					tokenForReset = token;
					
					// Play Billing refunds purchases that stay unacknowledged, so a non-consumed
					// full unlock is acknowledged here; the response is only logged.
					if(!purchase.isAcknowledged())
					{
						AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
						AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener(){
							@Override
							public void onAcknowledgePurchaseResponse(BillingResult billingResult)
							{
								Log.i(TAG, "readPurchase onConsumeResponse onAcknowledgePurchaseResponse" );
							}
						};
						mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
					}
				}
				if(checkBuyItem_res){
					Log.i(TAG, "readPurchase bayItem true" );
					currentSkuForbuy = sPurchaseID;
					consumePurchase(token);
				}
				// Sent for every PURCHASED purchase, including ids that are neither a full unlock
				// nor a consumable.
				sendSDKtransaction(purchase);
			}
			else if(checkBuyItem_res)
				backCallPurchaseFailItem(getPostfixProduct(sPurchaseID));
			else
				payCanceled();
		}
		catch ( Exception exception )
		{
			Log.e( TAG, "readPurchase:" + ( exception.getMessage( ) == null ? "readPurchase failed!" : exception.getMessage( ) ) );
			if( checkBuyItem_res )
				backCallPurchaseFailItem(getPostfixProduct(sPurchaseID));
			else
				payCanceled();
		}
	}
	
	
	//отправка данных о транзакции в аналитику
	@SuppressWarnings( "unchecked" )
	private void sendSDKtransaction(Purchase purchase )
	{
		try
		{
			// Looks up the price data by full id through getItemSkuFromName, which searches
			// consumables only, so a full-unlock id falls back to index 0 and reports the first
			// product's price.
			String sPurchaseID = purchase.getProducts().get(0);
			int nIndex = getBuyGameProductDetailsIndex(sPurchaseID);
			ProductDetails skuObj = productListDetails.get(nIndex);
			Bundle bundle = new Bundle();
			bundle.putString( FirebaseAnalytics.Param.CURRENCY, skuObj.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() );
			// Micros are converted to units in float and then widened to double. Example: 1990000
			// micros gives about 1.99, and float rounding may show in the digits.
			double price_value = skuObj.getOneTimePurchaseOfferDetails().getPriceAmountMicros()/1000000f;
			bundle.putDouble( FirebaseAnalytics.Param.VALUE, price_value );
			bundle.putString( FirebaseAnalytics.Param.AFFILIATION, "GooglePlayMarket" );
			bundle.putString( FirebaseAnalytics.Param.TRANSACTION_ID, purchase.getOrderId() );
			bundle.putString( FirebaseAnalytics.Param.ITEM_ID, sPurchaseID );
 
			// Event map from the activity's external tools, with the purchase id, formatted price
			// and order id added; each entry is copied as text into the DTDAnalytics parameters.
			Map< String, Object > eventValue = _activity.getExternalTools().getEventParam(false, "BuyGame" ); //BuyGame BuyItem
			eventValue.put( "iap_id", sPurchaseID );
			eventValue.put("price",skuObj.getOneTimePurchaseOfferDetails().getFormattedPrice());
			eventValue.put("transaction_id",purchase.getOrderId());
			final DTDCustomEventParameters parameters = new DTDCustomEventParameters();
			for (Map.Entry<String, Object> entry : eventValue.entrySet()) {
				parameters.add(entry.getKey(), entry.getValue().toString());
			}

			// AppsFlyer parameters; the validator callbacks add a validated flag and revenue to
			// this map.
			final Map infoValue = new HashMap();
			infoValue.put( "af_content_type", "energy_item" );
			infoValue.put( "af_content_id", PurchaseController.productId ); //iap_id-productId
			infoValue.put( "af_content", getPostfixProduct(sPurchaseID)); //iap_name
			infoValue.put( "af_price", "" + price_value );
			infoValue.put( "af_quantity", "1" );
			infoValue.put( "af_currency", skuObj.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() );
			infoValue.put( "af_order_id", purchase.getOrderId() );

			// The BuyGame events for AppsFlyer and DTDAnalytics are sent from these callbacks, not
			// directly, with a validation flag of true or false, so they depend on AppsFlyer
			// answering the validateAndLogInAppPurchase call below.
			AppsFlyerInAppPurchaseValidatorListener validatorListener = new AppsFlyerInAppPurchaseValidatorListener() {
				@Override
				public void onValidateInApp() {

					Log.d("PurchaseController", "Purchase validated successfully");

					eventValue.put( "validation", "true" );
					parameters.add("validation", "true");
					AppsFlyerLib.getInstance().logEvent( _activity.getApplicationContext(), "BuyGame", eventValue );
					DTDAnalytics.INSTANCE.customEvent("BuyGame", parameters);
					infoValue.put( "af_validated", "true" );
					infoValue.put( "af_revenue", "" + price_value );
				}
				@Override
				public void onValidateInAppFailure(String error) {

					Log.d("PurchaseController", "onValidateInAppFailure called: " + error);

					eventValue.put( "validation", "false" );
					parameters.add("validation", "false");
					AppsFlyerLib.getInstance().logEvent( _activity.getApplicationContext(), "BuyGame", eventValue );
					DTDAnalytics.INSTANCE.customEvent("BuyGame", parameters);

					infoValue.put( "af_validated", "false" );
					infoValue.put( "af_revenue", skuObj.getOneTimePurchaseOfferDetails().getFormattedPrice() );
				}
			};
			AppsFlyerLib.getInstance().registerValidatorListener(_activity.getApplicationContext(),validatorListener);


			Map<String, String> additionalParams = new HashMap<String, String>();
			Map<String, String> additionalEventParams = new HashMap<String, String>();

			{
				// Revenue is the float-derived price written as text, the same value used in the
				// bundle.
				additionalParams.put( "af_revenue", "" + price_value );
				for (Map.Entry<String, String> entry : additionalEventParams.entrySet())
					additionalParams.put(entry.getKey(), entry.getValue().toString());

				// в тестовом режиме дальше ничего не отправляется
				if(Callback.IsSandBoxMode())
					return;
				// Reached only outside sandbox mode; the early return above also skips the
				// Firebase purchase event and the DTDAnalytics payment below.
				AppsFlyerLib.getInstance().validateAndLogInAppPurchase(_activity.getApplicationContext(),
						PurchaseController.BASE64_PUBLIC_KEY,
						purchase.getSignature(),
						purchase.getOriginalJson(),
						"" + price_value,
						skuObj.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
						additionalParams);
			}
			// Firebase purchase event carrying the currency, value, affiliation, order id and item
			// id from the bundle built above.
			_activity.getAnalytics().logEvent( FirebaseAnalytics.Event.PURCHASE, bundle );
			// Wrapped separately so that a DTDAnalytics failure is only logged and does not reach
			// the outer handler.
			try {
				DTDAnalytics.INSTANCE.realCurrencyPayment(purchase.getOrderId(), price_value, sPurchaseID, skuObj.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
				Log.d(TAG, "DTDAnalyticsEvents realCurrencyPayment send");
			}
			catch (Exception exception){
				Log.d(TAG, "DTDAnalyticsEvents realCurrencyPayment ERROR:" + exception.getLocalizedMessage());
			}
		}
		catch ( Exception exception )
		{
			String message = exception.getMessage( );
			Log.e( TAG, "PurchaseController - sendSDKtransaction:" + ( message == null ? "sendSDKtransaction failed!" : message ) );
			StringWriter writer = new StringWriter( );
			exception.printStackTrace( new PrintWriter( writer ) );
			Log.e( TAG, writer.toString( ) );
		}
	}
	
	private void payComplete()
	{
		// Stores 1 through SetPortIapPur and reports a successful purchase; resetAndroidBuy undoes
		// both with 0 and false.
		Callback.SetPortIapPur(1);
		Callback.purchaseResult(true);
	}
	private void payFailed()
	{
		Callback.purchaseResult(false);
		payCanceled();
	}
	private void payCanceled( )
	{
		// Only hides the waiting indicator; every failed or cancelled full purchase ends here.
		Callback.fullHideWait();
	}
	
	private void backCallPurchaseItem(String sName)
	{
		// Both item callbacks hide the loading view first, then pass the item name to the game.
		NeActivity.hideLoading( );
		Callback.backCallPurchaseItem(sName);
	}
	private void backCallPurchaseFailItem(String sName)
	{
		NeActivity.hideLoading( );
		Callback.backCallPurchaseFailItem(sName);
	}
	
	public void resetAndroidBuy()
	{
		// Consumes the token from the last full unlock seen by readPurchase or the last purchase
		// listed by queryPurchases, clears the stored status and forgets the token. Without a
		// stored token it does nothing. The consume result reaches the item callbacks through
		// currentSkuForbuy.
		if(tokenForReset.compareTo("") != 0)
		{			
			consumePurchase(tokenForReset);
			Callback.SetPortIapPur(0);
			Callback.purchaseResult(false);
			tokenForReset = "";
		}
	}

	public String GetValidProductsDataFromSource()
	{
		try
		{
			// Builds the JSON text {init, AvailableProducts, validProducts}. validProducts is
			// keyed by short name; for example, lot_2 maps to its name, productID, priceValue,
			// currency, title, description and price. Both error paths return init as true
			// whatever the real flag is.
			JSONObject ValidProducts = new JSONObject();
			ValidProducts.put("init", ( _billing_initialize_succeeded ? "true" : "false" ) );
			ValidProducts.put("AvailableProducts", "false");
			if (productListDetails != null && productListDetails.size() > 0) {
				ValidProducts.put("AvailableProducts", "true");
				JSONObject ObjProducts = new JSONObject();
				for (int i = 0; i < productListDetails.size(); i++) {
					JSONObject ProductsList = new JSONObject();
					{
						ProductDetails productDetails = productListDetails.get(i);
						String productId = getPostfixProduct(productDetails.getProductId());
						ProductsList.put("name", productId);
						ProductsList.put("productID", productDetails.getProductId());
						// Same float conversion as in sendSDKtransaction: micros divided by
						// 1000000.
						ProductsList.put("priceValue", "" + (double) (productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000f));
						ProductsList.put("currency", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
						ProductsList.put("title", productDetails.getTitle());
						ProductsList.put("description", productDetails.getDescription());
						ProductsList.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());

						ObjProducts.put(productId, ProductsList);
					}
				}

				ValidProducts.put("validProducts", ObjProducts);
			}
			return ValidProducts.toString();

		} catch (JSONException exception) {
			String message = exception.getMessage();
			Log.e(TAG, " - GetValidProductsDataFromSource:" + (message == null ? "JSONException GetValidProductsDataFromSource failed!" : message));
			return "{\"init\":\"true\",\"AvailableProducts\":\"false\"}";

		} catch (Exception exception1) {
			String message = exception1.getMessage();
			Log.e(TAG, " - GetValidProductsDataFromSource:" + (message == null ? "Exception GetValidProductsDataFromSource failed!" : message));
			StringWriter writer = new StringWriter();
			exception1.printStackTrace(new PrintWriter(writer));
			Log.e(TAG, writer.toString());
			return "{\"init\":\"true\",\"AvailableProducts\":\"false\"}";
		}
	}

	/* Обработчики уведомлений */

	public void notification_billing_init_succeeded(Notification notification) {
		// Runs for the notification subscribed in setupService and repeats the flag set by
		// onBillingSetupFinished; the UI-thread task only reads that flag.
		Log.i(TAG, "Call: Notification billing init succeeded." );
		_billing_initialize_succeeded = true;
		_activity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				try {
					boolean initialized = _billing_initialize_succeeded;
				}
				catch ( Exception exception )
				{
					Log.e( TAG, "notification_billing_init_succeeded->getInAppPurchases:" + ( exception.getMessage( ) == null ? "notification_billing_init_succeeded->getInAppPurchases failed!" : exception.getMessage( ) ) );
				}
			}
		} );
	}
	
	public void notification_billing_init_failed(Notification notification) {
		Log.e(TAG, "Call: Notification billing init failed." );
		// Clears the flag so buy and buyItem refuse to start.
		_billing_initialize_succeeded = false;
	}
	public void notification_productinformation(Notification notification) {
		Log.i(TAG, "Call: Notification product information" );
		// Clears the restore flag, so a later notification_restore_completed reports false unless
		// its own id matches.
		_buy_wall_sku_restored = false;
		Log.i(TAG, "Call: productInformation" );
	}
	
	public void notification_productinformation_failed(Notification notification) {
		Log.e(TAG, "Call: Notification product information failed" );
	}
	public void notification_application_resumed(Notification notification) {
		Log.i(TAG, "Call: Notification application resumed." );
	}
	
	public void notification_restore_succeeded(Notification notification) {
		Log.d(TAG, "Call: Notification restore succeeded." );
		// Stops at once when there is no full-unlock product, which is the case with the current
		// _skus. Otherwise a matching restored id sets the flag, and when an activity exists the
		// flag is reported and the wait hidden; an id that does not match leaves an earlier true
		// value in place.
		if (_nonconsumable_skus.size() == 0) {
			return;
		}
		
		String restoredSKU = (String) notification.getInfo();
		if (restoredSKU != null) {
			Log.d(TAG, "Call: Notification restore succeeded restoredSKU = " + restoredSKU );
			if ( restoredSKU.equalsIgnoreCase(getBuyWallSku()) )
			{
				_buy_wall_sku_restored = true;
			}
		}
		
		Log.d(TAG, "Call: Notification restore succeeded _buy_wall_sku_restored = " + _buy_wall_sku_restored );
		if ( NeActivity.getInstance() != null )
		{
			Callback.purchaseResult(_buy_wall_sku_restored);
			Callback.fullHideWait();
		}
	}
	// Вызов уведомления о завершении.
	public void notification_restore_completed(Notification notification) {
		// Same matching as notification_restore_succeeded, but it reports the flag's result
		// whenever an activity exists and does not hide the wait.
		Log.i(TAG, "Call: Notification restore completed. _buy_wall_sku_restored:" + _buy_wall_sku_restored );
		if (_nonconsumable_skus.size() == 0) {
			return;
		}
		
		String restoredSKU = (String) notification.getInfo();
		Log.i(TAG, "restoredSKU:" + restoredSKU );
		Log.i(TAG, "getBuyWallSku():" + getBuyWallSku() );
		if (restoredSKU != null)
		{
			Log.d(TAG, "Call: Notification restore succeeded restoredSKU = " + restoredSKU );
			if ( restoredSKU.equalsIgnoreCase ( getBuyWallSku() ) )
			{
				_buy_wall_sku_restored = true;
			}
		}
		
		Log.i(TAG, "_nonconsumable_skus.size() != 0 " );
		if ( _buy_wall_sku_restored )
		{
			if ( NeActivity.getInstance() != null )
			{
				Callback.purchaseResult(true);
			}
		}
		else
		{
			if ( NeActivity.getInstance() != null )
			{
				Callback.purchaseResult(false);
			}
		}
	}
	
	public void notification_purchase_succeeded(Notification notification) {
		Log.d(TAG, "Purchase Succeeded." );
		// Reports success whatever id the notification carries; that id is only logged.
		String sPurchaseID = (String) notification.getInfo();
		_user_triggered_purchase = false;
		Log.d(TAG, "Call: Purchase Succeeded end _buy_wall_sku_restored = " + _buy_wall_sku_restored );
		try
		{
			Log.d(TAG, "onPurchaseSucceeded: finish " + sPurchaseID);
		}
		catch(Exception e)
		{
			Log.d(TAG, "onPurchaseSucceeded: can't finish purchase");
		}
		
		Callback.purchaseResult(true);
		Callback.fullHideWait();
	}
	
	public void notification_purchase_failed(Notification notification) {
		// Hides the wait without reporting any result to Callback.
		String sProductId = (String) notification.getInfo();
		Log.e( TAG, "Purchase Failed. product id: " + sProductId );
		_user_triggered_purchase = false;
		Callback.fullHideWait();
	}
	
	public void notification_consume_succeeded(Notification notification) {
		// This and the consume-failed, revoked and cancelled handlers below only log.
		Log.i(TAG, "Notification consuming succeeded " );
	}
	
	public void notification_consume_failed(Notification notification) {
		Log.i(TAG, "Notification consuming failed." );
	}

	public void notification_purchase_revorked(Notification notification) {
		Log.i(TAG, "Notification purchase revorked." );
	}

	public void notification_purchase_cancelled(Notification notification) {
		Log.i(TAG, "Notification purchase canceled." );
	}
}
