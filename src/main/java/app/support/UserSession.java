/*
 * Wraps the private "userdata" SharedPreferences for the signed-in user. The two load methods
 * parse the "data" object of a server JSON reply, set the matching fields and write each value to
 * preferences. The getters re-read preferences on every call and cache the result in their field.
 * One editor, made in the constructor, serves every write, and every write is committed at once.
 * clear() empties the whole file, including keys other classes write through this editor.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
    public SharedPreferences prefs;
    /**
     * Created once per instance and reused; each write is followed by its own commit().
     */
    public SharedPreferences.Editor editor;

    public JSONObject data;           // 当前用户数据JSON实体
    public int userId;               // 用户id
    public String token;             // 用户token值
    public String nickname;          // 用户的昵称
    public String sex;               // 用户性别
    public String avatarUrl;         // 用户头像URL
    public String signature;         // 用户签名
    public String address;           // 用户地址
    public String age;               // 用户年龄

    public int userDid;              // 用户Did
    public boolean vibrateEnabled = true;   // 允许震动

    public boolean isLogin = false;//是否登陆
    public boolean isSpeeker = true;//是否免提
    public boolean isNotify = true;//是否通知
    public boolean autoMeet = true;// stored under "isAutoMeet"
    public boolean soundEnabled = true;
    public boolean shakeEnabled = true;

    public String getAddress() {
        address = prefs.getString("address", "");
        return address;
    }

    /**
     * Expects a reply shaped {"data":{…}} with nickname, token, avatar, signature, age and sex.
     * Each value is committed as soon as it is read, so a missing key or bad JSON stops there with
     * the earlier values already saved, and the exception is only printed.
     */
    public void loadUserInfo(String serverMessageJson)
    {
        try {
            data = new JSONObject(serverMessageJson);
            data = data.getJSONObject("data");
            nickname = data.getString("nickname");
            editor.putString("userName", nickname);
            editor.commit();

            token = data.getString("token");
            editor.putString("token", token);
            editor.commit();

            setAvatarUrl(data.getString("avatar"));

            signature = data.getString("signature");
            editor.putString("signature", signature);
            editor.commit();

            age = data.getString("age");
            editor.putString("age", age);
            editor.commit();

            // sex values 0, 1 and 2 become the strings for unknown, male and female; any other
            // number leaves both the field and the stored "sex" unchanged.
            if (data.getInt("sex") == 0)
            {
                sex = "未知";
                editor.putString("sex", sex);
                editor.commit();
            }
            if (data.getInt("sex") == 1)
            {
                sex = "男";
                editor.putString("sex", sex);
                editor.commit();
            }
            if (data.getInt("sex") == 2)
            {
                sex = "女";
                editor.putString("sex", sex);
                editor.commit();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like loadUserInfo but also reads code, id and mobile; the phone number is stored under
     * the key "moblePhoneNum".
     */
    public void loadLoginResponse(String serverMessageJson) {
        try {
            data = new JSONObject(serverMessageJson);
            // The login flag is saved before "data" is read, so a reply with code 0 but no data
            // object still marks the user as logged in, and any non-zero code marks them as logged
            // out.
            setLogin(data.getInt("code") == 0);

            data = data.getJSONObject("data");

            userId = data.getInt("id");
            editor.putInt("userId", userId);
            editor.commit();

            String mobilephoneNumber = data.getString("mobile");
            editor.putString("moblePhoneNum", mobilephoneNumber);
            editor.commit();

            nickname = data.getString("nickname");
            editor.putString("userName", nickname);
            editor.commit();

            token = data.getString("token");
            editor.putString("token", token);
            editor.commit();

            setAvatarUrl(data.getString("avatar"));

            signature = data.getString("signature");
            editor.putString("signature", signature);
            editor.commit();

            age = data.getString("age");
            editor.putString("age", age);
            editor.commit();

            if (data.getInt("sex") == 0)
            {
                sex = "未知";
                editor.putString("sex", sex);
                editor.commit();
            }
            if (data.getInt("sex") == 1)
            {
                sex = "男";
                editor.putString("sex", sex);
                editor.commit();
            }
            if (data.getInt("sex") == 2)
            {
                sex = "女";
                editor.putString("sex", sex);
                editor.commit();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Only opens the preferences; the fields keep their defaults until a getter or load method
     * fills them.
     */
    public UserSession(Context context) {
        prefs = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public UserSession(Context context, String serverMessageJson) {
        prefs = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);

        editor = prefs.edit();

        loadLoginResponse(serverMessageJson);
    }

    /**
     * Returns "" for a missing key; ChatAdapter relies on this to treat unplayed voice clips as
     * new.
     */
    public String getPreference(String key) {
        return prefs.getString(key, "");
    }

    public void setLogin(boolean login) {
        isLogin = login;
        editor.putBoolean("islogin", login);
        editor.commit();
    }


    /**
     * Like the other getters, this re-reads preferences and overwrites the field, so a field is
     * only as fresh as the last call that set it.
     */
    public String getAvatarUrl() {
        avatarUrl = prefs.getString("avatarurl", "");
        return avatarUrl;
    }

    public String getSignature() {
        signature = prefs.getString("signature", "");
        return signature;
    }

    public String getToken()
    {
        token = prefs.getString("token","");
        return token;
    }

    public void setAvatarUrl(String url) {
        avatarUrl = url;
        editor.putString("avatarurl", url);
        editor.commit();
    }


    /**
     * Returns 0 when no "userDid" is stored.
     */
    public int getUserDid() {
        userDid = prefs.getInt("userDid", 0);
        return userDid;
    }

    public int getUserId() {
        userId = prefs.getInt("userId", 0);
        return userId;
    }

    public String getUserName() {
        nickname = prefs.getString("userName", "");
        return nickname;
    }

    /**
     * Both this and isSpeeker default to true when the key was never stored.
     */
    public boolean isNotify() {
        isNotify = prefs.getBoolean("isNotify", true);
        return isNotify;
    }

    public boolean isSpeeker() {
        isSpeeker = prefs.getBoolean("isSpeeker", true);
        return isSpeeker;
    }

    /**
     * Removes every key in "userdata": login state, token, profile values and ChatAdapter's played
     * marks. The fields keep their old values until their getters run again.
     */
    public void clear(){
        editor.clear();
        editor.commit();
    }
}
