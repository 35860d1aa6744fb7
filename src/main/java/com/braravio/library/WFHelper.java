/*
 * Keeps one shared, eagerly created instance that holds the current auth token and user in memory
 * and persists them for the app. The token is stored in private SharedPreferences under "token"
 * and loaded lazily on first read. The user is written both as a Java-serialized file and as a
 * Gson JSON string in the same preferences, while reads fall back only to the file. Every
 * persistence method takes a Context from the caller, and all callers share the instance's fields.
 */
package com.braravio.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.braravio.library.data.StatusCode;
import com.braravio.library.data.User;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class WFHelper {
    public static final String WFPREFS = "wfPrefs";
    public static final String USERFILE = "wfUserFile";

    public static final String SPOT_SET_REQUEST = "SpotSetRequest";
    public static final String GET_ALERTS_REQUEST = "GetAlertsRequest";
    public static final String GET_MODEL_DATA_REQUEST = "GetModelDataRequest";
    public static final String GET_TIDE_REQUEST = "GetTideRequest";
    public static final String GET_PROFILES_REQUEST = "GetProfilesRequest";
    public static final String GET_AVAILABLE_MODELS_REQUEST = "GetAvailableModelsRequest";
    public static final String GET_GRAPH_REQUEST = "GetGraphRequest";
    public static final String GET_ALERT_DEVICES_REQUEST = "GetAlertDevicesRequest";
    public static final String GET_ALERT_HISTORY_REQUEST = "GetAlertHistoryRequest";
    public static final String GET_OPERATIONAL_FORECAST_REQUEST = "GetOperationalForecastsRequest";
    public static final String GET_AVAILABLE_OPERATIONAL_FORECASTS_REQUEST = "GetAvailableOperationalForecastsRequest";


    private String token;
    private User user;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    /** Single Instance of the library to be used statically */
    private static WFHelper instance = new WFHelper();

    /** The only constructor, made private to follow Singleton Design Pattern */
    private WFHelper(){
        // Starting empty makes the first getToken call fall through to SharedPreferences.
        token = "";
    }

    public static WFHelper getInstance(){
        return instance;
    }

    public String getToken(Context context) {
        // Only a null or empty in-memory token triggers a preferences read; a missing key yields
        // "", so the next call reads preferences again.
        if (token == null || token.isEmpty() || token.length() == 0) {
            mPrefs = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
            token = mPrefs.getString("token", "");
        }

        return token;
    }

    public void setToken(Context context, String token) {
        this.token = token;

        Log.d("WFSingleton", "token updated");
        mPrefs = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
        mEditor.putString("token", token);
        // commit writes synchronously, so the token is persisted before setToken returns.
        mEditor.commit();

    }

    public User getUser(Context context) {
        User user = this.user;
        // When no user is held in memory, the serialized file is read; a missing file just returns
        // null, and the result is not stored back into the field.
        if (user == null) {
            FileInputStream fileIn = null;
            ObjectInputStream in = null;

            try {
                fileIn = context.getApplicationContext().openFileInput(USERFILE);
                in = new ObjectInputStream(fileIn);
                user = (User) in.readObject();
            } catch (FileNotFoundException i) {
                // no stored user yet
            } catch (IOException i) {
                i.printStackTrace();
            } catch (ClassNotFoundException c) {
                c.printStackTrace();
            } finally {
                try {
                    // Closing the ObjectInputStream also closes fileIn; fileIn is closed on its
                    // own only when the object stream was never built.
                    if (in != null) {
                        in.close();
                    } else if (fileIn != null) {
                        fileIn.close();
                    }
                } catch (IOException e) {

                }
            }
        }
        return user;
    }

    public void setUser(Context context, User usr) {
        user = usr;

        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;

        try {
            fileOut = context.openFileOutput(USERFILE, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(usr);
            // Syncing the descriptor forces the serialized bytes to storage before the stream is
            // closed.
            fileOut.getFD().sync();
        } catch (IOException i) {
            i.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {

            }
        }
        //store user in SharedPreferences
        SharedPreferences p = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        // serializeNulls keeps null fields as explicit JSON nulls, so the stored string lists
        // every field of User even when unset.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String userToJson = gson.toJson(usr);
        SharedPreferences.Editor pe = p.edit();
        pe.putString("currentUser", userToJson);
        pe.commit();
    }

    public String getErrorCodeMessage(int code) {
        // Returns whatever STATUS_CODES holds for the given code.
        return StatusCode.STATUS_CODES.get(code);
    }
}
