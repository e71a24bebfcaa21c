/*
 * Bridges calls from Unity scripts to AttributionHandler and reports the results back to a Unity
 * game object through UnityPlayer.UnitySendMessage. A lazily created singleton, bound to
 * UnityPlayer.currentActivity, holds the activity and the name of the target object. init
 * configures AttributionHandler with auto-commit turned off, and commit later passes the chosen
 * voucher codes explicitly. Each redeem method hands its work to the UI thread, and its failures
 * are routed through raiseRedeemError, which logs them and sends onRedeemFailed.
 * AttributionHandler calls back into this class through enableBramenoContent and the onBrameno
 * callbacks.
 */
package com.brameno.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.brameno.AttributionHandler;
import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin
  implements AttributionHandler.EnableContentListener
{
  /**
   * Created lazily by getInstance. raiseRedeemError always targets this instance's game object, so
   * errors from a Plugin built directly still go to the singleton's target.
   */
  private static Plugin thePlugin = null;

  private Activity context;

  private String gameObject;

  public static Plugin getInstance()
  {
    if (Plugin.thePlugin == null)
    {
      Plugin.thePlugin = new Plugin(UnityPlayer.currentActivity);
    }
    
    return Plugin.thePlugin;
  }

  /**
   * The target object is "Brameno" until init supplies a non-empty name.
   */
  public Plugin(Activity context)
  {
    setContext(context);
    
    setGameObject("Brameno");
  }

  protected void setContext(Activity context)
  {
    this.context = context;
  }

  protected Activity getContext()
  {
    return this.context;
  }

  protected void setGameObject(String gameObject)
  {
    this.gameObject = gameObject;
  }

  protected String getGameObject()
  {
    return this.gameObject;
  }

  public void init(String gameObject, String apiKey, String apiSecret, String customUrl)
  {
    try
    {
      // A null or empty customUrl passes null. A malformed one throws MalformedURLException, which
      // is caught and reported as onRedeemFailed.
      AttributionHandler.setup(apiKey, apiSecret, 
          ((customUrl != null) && (!"".equals(customUrl))) 
          ? new URL(customUrl) : null);
      AttributionHandler.instance().setAutoCommit(false);
      
      // A null or empty name keeps the default "Brameno" target.
      if ((gameObject != null) && (gameObject.length() > 0))
      {
        this.setGameObject(gameObject);
      }
    }
    catch (Exception ex)
    {
      raiseRedeemError("Failed to initialize", ex);
    }
  } 
  
  public void redeemForAdjust(final String redeemMethod, final String attributionData)
  {
    // Both the parse and the handler call run later on the UI thread, and this method returns
    // first, so callers learn of failures only through onRedeemFailed.
    this.getContext().runOnUiThread(new Runnable() {
      public void run() {
        try
        {
          JSONObject json = new JSONObject(attributionData);
          Map<String, String> attribution = new HashMap();

          // Android's getString coerces non-string values, so {"clicks":3} yields the entry
          // "clicks" → "3". A JSON null value throws, and that is reported as a parse failure.
          for (Iterator<String> i = json.keys(); i.hasNext();)
          {
            String key = i.next();
            attribution.put(key, json.getString(key));
          }

          // valueOf throws IllegalArgumentException for an unknown method name, and the generic
          // catch below reports it.
          AttributionHandler.instance().redeemForAdjust(AttributionHandler.RedeemMethod.valueOf(redeemMethod), Plugin.this, Plugin.this.getContext(), attribution);
        }
        catch (JSONException ex)
        {
          Plugin.this.raiseRedeemError("Failed to parse Adjust response data", ex);
        }
        catch (Exception ex)
        {
          Plugin.this.raiseRedeemError("Failed to redeem for Adjust", ex);
        }
      }
    });
  }

  public void redeemForKochava(final String redeemMethod, final String attributionData)
  {
    this.getContext().runOnUiThread(new Runnable() {
      public void run() {
        try {

          // Kochava data is passed as the raw string without parsing, so malformed JSON is not
          // detected here.
          AttributionHandler.instance()
              .redeemForKochava(
                  AttributionHandler.RedeemMethod.valueOf(redeemMethod),
                  Plugin.this, 
                  Plugin.this.getContext(),
                  attributionData);
        }
        catch (Exception ex)
        {
          Plugin.this.raiseRedeemError("Failed to redeem for Kochava", ex);
        }
      }
    });
  }

  public void redeemForAppsFlyer(final String redeemMethod, final String attributionData)
  {
    this.getContext().runOnUiThread(new Runnable() {
      public void run() {
        try
        {
          JSONObject json = new JSONObject(attributionData);
          Map<String, String> attribution = new HashMap();

          for (Iterator<String> i = json.keys(); i.hasNext();)
          {
            String key = i.next();
            attribution.put(key, json.getString(key));
          }

          AttributionHandler.instance().redeemForAppsFlyer(AttributionHandler.RedeemMethod.valueOf(redeemMethod), Plugin.this, Plugin.this.getContext(), attribution);
        }
        catch (Exception ex)
        {
          Plugin.this.raiseRedeemError("Failed to redeem for AppsFlyer", ex);
        }
      }
    });
  }

  public void redeemForInstallReferrer(final String redeemMethod)
  {
    this.getContext().runOnUiThread(new Runnable() {
      public void run() {
        try
        {
          AttributionHandler.instance().redeemForInstallReferrer(AttributionHandler.RedeemMethod.valueOf(redeemMethod), Plugin.this, Plugin.this.getContext());
        }
        catch (Exception ex)
        {
          Plugin.this.raiseRedeemError("Failed to redeem for install referrer", ex);
        }
      }
    });
  }

  public void redeemForDeepLink(final String redeemMethod)
  {
    Intent intent = this.getContext().getIntent();
    // Only ACTION_VIEW intents reach redemption. Any other action returns silently and sends no
    // Unity message. The Runnable reads the activity's intent again when it runs rather than
    // reusing this one.
    if (Intent.ACTION_VIEW.equals(intent.getAction()))
    {
        String string = intent.getDataString();
        Log.w("BrameNo Unity3D Plugin", "Intent data string: " + string);

        this.getContext().runOnUiThread(new Runnable()
        {
          public void run() {
            try
            {
              AttributionHandler.instance().redeemForDeepLink(AttributionHandler.RedeemMethod.valueOf(redeemMethod), Plugin.this.getContext().getIntent(), Plugin.this, Plugin.this.getContext());
            }
            catch (Exception ex)
            {
              Plugin.this.raiseRedeemError("Failed to redeem for deep link", ex);
            }
          }
        });
    }
  }

  /**
   * Unlike the redeem methods, this method runs on the calling thread. It catches Throwable, so
   * errors as well as exceptions reach onRedeemFailed.
   */
  public void commit(String commitUrl, String voucherCodesJson)
  {
      try
      {
          List<String> enabledVoucherCodes = new ArrayList();
          // voucherCodesJson must be a JSON array. For example, ["A1","B2"] yields the list [A1,
          // B2]. Any other JSON text throws and is reported.
          JSONArray json = new JSONArray(voucherCodesJson);

          for (int i = 0; i < json.length(); i++)
          {
              enabledVoucherCodes.add(json.getString(i));
          }

          AttributionHandler.instance().commit(new URI(commitUrl), enabledVoucherCodes, this, this.getContext(), true);
      }
      catch (Throwable ex)
      {
          raiseRedeemError("Failed to commit", ex);
      }
  }

  public int testAndSetInstallState()
  {
      // The result is 1 or 0 for the handler's true or false answer. It stays at -1 when the call
      // throws, and that exception is swallowed.
      int result = -1;

      try {
          result = AttributionHandler.instance().testAndSetInstallState(this.getContext()) ? 1 : 0;
      }
      catch (Exception ex)
      {
          // Ignore Exception
      }
      return result;
  }

  /**
   * AttributionHandler calls this method. It sends {"app":…,"device":…} to the Unity method
   * onEnableContent and returns null in every case.
   */
  public List<String> enableBramenoContent(JSONObject app, JSONObject device) throws Exception
  {
      // Notify Unity that content should be enabled
      try
      {
        UnityPlayer.UnitySendMessage(this.getGameObject(), "onEnableContent", buildVoucherJson(app, device));
      }
      catch (JSONException ex)
      {
        raiseRedeemError("Failed to parse voucher information", ex);
      }

      return null;
  }

  public void onBramenoRedeemComplete(List<String> redeemedVoucherCodes)
  {
      // A null or empty list sends nothing. Otherwise the codes go to the Unity method
      // onRedeemComplete as a JSON array string.
      if ((redeemedVoucherCodes != null) && (redeemedVoucherCodes.size() > 0))
      {
              JSONArray codesArray = new JSONArray(redeemedVoucherCodes);
              String redeemedVoucherCodesJson = codesArray.toString();

              UnityPlayer.UnitySendMessage(this.getGameObject(), "onRedeemComplete", redeemedVoucherCodesJson);
      }
  }

  public void onBramenoRedeemFailed(Throwable ex)
  {
      raiseRedeemError("Redemption failed", ex);
  }

  protected void raiseRedeemError(String log, Throwable ex)
  {
      Log.e("BrameNo Unity3D Plugin", log, ex);
      // Unity receives only the exception's localized message. The stack trace appears only in the
      // log above.
      UnityPlayer.UnitySendMessage(Plugin.getInstance().getGameObject(), "onRedeemFailed", ex.getLocalizedMessage());
  }

  protected String buildVoucherJson(JSONObject app, JSONObject device)
      throws JSONException
  {
      // Putting a null app or device removes that key, so the JSON then omits it.
      JSONObject json = new JSONObject();
      json.put("app", app);
      json.put("device", device);

      return json.toString();
  }
}
