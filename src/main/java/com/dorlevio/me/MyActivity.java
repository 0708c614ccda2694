/*
 * Shows the user's profile page with avatar, nickname, points and collection and try-eat counts,
 * switches between a logged-in and a logged-out layout, and checks whether a newer app version
 * exists. Each Volley request is added to the shared queue and parses its JSON reply into fields,
 * then posts a numeric code to the handler, which changes views and can chain further steps. For
 * example, code 2 reads saved credentials and sends a login request, whose reply becomes code 4;
 * code 4 stores the tokens and then loads home data, points and version info. Login state is
 * shared through the MyConstant token fields and the "login" shared preferences. Entries that need
 * a login open the login screen while the user token is empty, and the back key must be pressed
 * twice within two seconds to exit.
 */
package com.dorlevio.me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.tool.ApkDownLoad;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 我的
 */
public class MyActivity extends BaseActivity implements View.OnClickListener {


    private TextView tv_myadress;
    private TextView tv_name;
    private TextView tv_point;
    private TextView tv_collect;
    private TextView tv_tryeat;

    private TextView tv_my_order;
    private LinearLayout ln_mypoint;
    private LinearLayout ln_mycollect;
    private LinearLayout ln_tryeat;

    private LinearLayout ln_my_click;
    private ImageView img_avatar;

    /**
     * Credentials read from the "login" preferences in case 2. GetToken sends them, and case 4
     * writes them back together with the new tokens.
     */
    public String user;
    public String psw;
    /**
     * Raw login reply, set by GetToken before it posts code 4 so that case 4 can parse it again.
     */
    public String loginString;
    public String server_token;
    public String user_token;
    public String is_success;
    public String reason;
    /**
     * Profile values filled by GetHomeMessage and shown by case 0. They keep their previous values
     * when a later request fails.
     */
    private String avatar;
    private String nickname;
    private String point;
    private String collect_number;
    private String tryeat_number;
    private String signature;
    private String message;
    private Button btn_login;
    private RelativeLayout rlt_go_editmsg;
    private TextView tv_call;
    private RelativeLayout rlt_looding;
    private LinearLayout ln_tryead;
    private TextView tv_canelogin;
    private TextView tv_updata;
    /**
     * Version info filled by GetUpdata. It is read by case 33, by the update click and by
     * showUpdata. version_number stays null until the first reply parses.
     */
    String version_number;
    String download_url;
    String update_desc;
    String str_updata;
    /**
     * versionName of the installed package, read in onCreate. It stays null if the package lookup
     * throws.
     */
    private String my_version;
    /**
     * trypoint (view try_point) marks that an update is available. try_point (view try_point1)
     * marks new try-eat content.
     */
    private TextView trypoint;
    private TextView try_point;

    String strpoint;
    /**
     * Created in onCreate before any request is made and stopped in onDestroy. Every request in
     * this class goes through it.
     */
    RequestQueue mQueue;

    /**
     * Created as a field initializer, so it is bound to the thread that builds the activity, the
     * main thread. Every view change triggered by a reply therefore happens there. Codes: 0 shows
     * profile, 1 loads profile, 2 auto-login, 3 try-eat marker, 4 login reply, 33 version check.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                //显示个人主页数据
                case 0:
                    // Also posted by GetHomeMessage's error listener, so a failed load still shows
                    // the logged-in layout with whatever values the fields last held.
                    rlt_looding.setVisibility(View.GONE);
                    ln_tryead.setVisibility(View.VISIBLE);
                    ln_my_click.setVisibility(View.VISIBLE);
                    rlt_go_editmsg.setVisibility(View.VISIBLE);
                    btn_login.setVisibility(View.GONE);
                    tv_canelogin.setVisibility(View.VISIBLE);
                    // imageLoader and dspoptions are not declared here. onCreate calls
                    // initLoader() before any request is queued.
                    imageLoader.displayImage(avatar, img_avatar, dspoptions);
                    tv_name.setText(nickname);
                    tv_point.setText(point);
                    tv_collect.setText(collect_number);
                    tv_tryeat.setText(tryeat_number);
                    break;

                //获取个人主页数据
                case 1:
                    GetHomeMessage();
                    break;

                //登陆
                case 2:
                    // Auto-login runs only when both the saved user and password are non-empty.
                    // With the empty defaults nothing is sent and the current layout stays.
                    SharedPreferences preferences = getSharedPreferences(
                            "login", Activity.MODE_PRIVATE);
                    user = preferences.getString("user", "");
                    psw = preferences.getString("psw", "");
                    if (!user.equals("") && !psw.equals("")) {
                        GetToken();
                    }
                    break;

                case 3://获取点
                    // NEW_TRYEAT equal to "1" shows the marker both here and on MainActivity's
                    // static textView; any other value hides both. This code also arrives after
                    // GetPoint fails, and then the last stored value decides.
                    if (MyConstant.NEW_TRYEAT.equals("1")) {
                        try_point.setVisibility(View.VISIBLE);
                        MainActivity.textView.setVisibility(View.VISIBLE);
                    } else {
                        try_point.setVisibility(View.INVISIBLE);
                        MainActivity.textView.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 4:
                    try {
                        // Copies the tokens from the login reply into MyConstant and saves them
                        // with the credentials. commit() writes synchronously. If parsing throws,
                        // the MyConstant tokens keep their earlier values.
                        JSONObject jsObject = new JSONObject(loginString);
                        MyConstant.USER_TOKEN = jsObject.get("user_token").toString();
                        MyConstant.SERVER_TOKEN = jsObject.get("server_token").toString();
                        MyConstant.PHONE = user;
                        //存身份验证
                        SharedPreferences mySharedPreferences = getSharedPreferences("login", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        editor.putString("user_token", MyConstant.USER_TOKEN);
                        editor.putString("server_token", MyConstant.SERVER_TOKEN);
                        editor.putString("user", user);
                        editor.putString("psw", psw);
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An empty user token means the login did not succeed, so the logged-out
                    // layout is shown. Otherwise the profile, the try-eat flag and the version
                    // info are requested in parallel.
                    if (MyConstant.USER_TOKEN.equals("")) {
                        rlt_looding.setVisibility(View.GONE);
                        ln_tryead.setVisibility(View.VISIBLE);
                        ln_my_click.setVisibility(View.GONE);
                        rlt_go_editmsg.setVisibility(View.GONE);
                        btn_login.setVisibility(View.VISIBLE);
                        tv_canelogin.setVisibility(View.GONE);
                    } else {
                        GetHomeMessage();
                        GetPoint();
                        GetUpdata();
                    }
                    break;

                case 33:
                    // Versions are compared by dropping the dots and parsing the rest as integers.
                    // For example, "1.2.3" becomes 123 and "1.3.0" becomes 130; since 123 < 130,
                    // the dialog and the update marker are shown.
                    int my_v = Integer.parseInt(my_version.replace(".", ""));
                    int now_v = Integer.parseInt(version_number.replace(".", ""));
                    if (my_v >= now_v) {
                        trypoint.setVisibility(View.INVISIBLE);
                    } else {
                        showUpdata();
                        trypoint.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    @SuppressLint("CutPasteId")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The queue must exist and init() must bind the views before any reply
        // can reach the handler, and my_version is read before GetUpdata, whose reply compares
        // against it in case 33.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        mQueue = Volley.newRequestQueue(this);
        initLoader();
        init();
        PackageManager manager;
        PackageInfo info = null;
        manager = this.getPackageManager();
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            my_version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The version check runs once per creation, whether or not the user is logged in.
        GetUpdata();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null token means no login has happened yet in this process, so auto-login is started
        // through code 2. An empty string is what the logout click sets, so no auto-login follows
        // it. Both cases show the logged-out layout at once; case 4 or case 0 replaces it later.
        if (MyConstant.USER_TOKEN == null || MyConstant.USER_TOKEN.equals("")) {
            if (MyConstant.USER_TOKEN == null) {
                //如果登陆验证取不到值，那么就自动登陆
                handler.sendEmptyMessage(2);
            }
            rlt_looding.setVisibility(View.GONE);
            ln_tryead.setVisibility(View.VISIBLE);
            ln_my_click.setVisibility(View.GONE);
            rlt_go_editmsg.setVisibility(View.GONE);
            btn_login.setVisibility(View.VISIBLE);
            tv_canelogin.setVisibility(View.GONE);
        } else {
            // A logged-in user gets the try-eat flag and the profile refreshed on every resume, so
            // edits made on other screens appear here.
            GetPoint();
            GetHomeMessage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so that no queued request runs after the activity is gone.
        mQueue.stop();
    }

    /**
     * Binds every view and registers this activity as the click listener for eleven of them.
     * try_point starts hidden until case 3 decides.
     */
    public void init() {
        trypoint = (TextView) findViewById(R.id.try_point);
        rlt_go_editmsg = (RelativeLayout) findViewById(R.id.to_editmsg_layout);
        tv_name = (TextView) findViewById(R.id.my_name);
        tv_point = (TextView) findViewById(R.id.my_point);
        tv_collect = (TextView) findViewById(R.id.my_collect);
        tv_tryeat = (TextView) findViewById(R.id.my_tryeat);
        tv_my_order = (TextView) findViewById(R.id.my_order);
        tv_myadress = (TextView) findViewById(R.id.tv_myadress);
        tv_canelogin = (TextView) findViewById(R.id.tv_canelogin);
        tv_updata = (TextView) findViewById(R.id.tv_upadta);

        try_point = (TextView) findViewById(R.id.try_point1);

        ln_tryeat = (LinearLayout) findViewById(R.id.ln_tryeat);
        ln_mycollect = (LinearLayout) findViewById(R.id.ln_mycollect);
        ln_mypoint = (LinearLayout) findViewById(R.id.ln_myponit);
        img_avatar = (ImageView) findViewById(R.id.me_avatar);
        ln_my_click = (LinearLayout) findViewById(R.id.ln_my_click);
        btn_login = (Button) findViewById(R.id.btn_login);
        tv_call = (TextView) findViewById(R.id.call);
        rlt_looding = (RelativeLayout) findViewById(R.id.rlt_looding);
        ln_tryead = (LinearLayout) findViewById(R.id.ln_tryead);

        tv_canelogin.setOnClickListener(this);
        tv_my_order.setOnClickListener(this);
        tv_myadress.setOnClickListener(this);
        ln_tryeat.setOnClickListener(this);
        rlt_go_editmsg.setOnClickListener(this);
        ln_mycollect.setOnClickListener(this);
        ln_mypoint.setOnClickListener(this);
        ln_my_click.setOnClickListener(this);
        tv_call.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        tv_updata.setOnClickListener(this);
        try_point.setVisibility(View.INVISIBLE);
    }

    /**
     * POSTs both tokens plus the flags sy and lr set to "1". The reply's "data" object fills the
     * profile fields and posts code 0. A reply that does not parse posts code 2, which logs in
     * again with the saved credentials. A network error shows a toast and posts code 0.
     */
    public void GetHomeMessage() {

        StringRequest stringRequest = new StringRequest(
                Method.POST, MyConstant.MY_HOME,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            message = response;
                            JSONObject jsonObject = new JSONObject(message);
                            JSONObject data_object = jsonObject.getJSONObject("data");
                            avatar = data_object.getString("avatar");
                            nickname = data_object.getString("nickname");
                            point = data_object.getString("point");
                            collect_number = data_object.getString("collect_number");
                            tryeat_number = data_object.getString("tryeat_number");
                            handler.sendEmptyMessage(0);

                        } catch (JSONException e) {
                            handler.sendEmptyMessage(2);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast("网络异常，请稍后再试");
                        handler.sendEmptyMessage(0);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the body, so the tokens are read at send
                // time, not when the request object is created.
                Map<String, String> map = new HashMap<String, String>();
                map.put("server_token", MyConstant.SERVER_TOKEN);
                map.put("user_token", MyConstant.USER_TOKEN);
                map.put("sy", "1");
                map.put("lr", "1");
                return map;
            }
        };
        // 请求加入到请求队列里面
        mQueue.add(stringRequest);
    }

    /**
     * Sends the same parameters as GetHomeMessage. The reply's "is_view" is stored in
     * MyConstant.NEW_TRYEAT for case 3 to read. Success and network error both post code 3, but a
     * reply that fails to parse posts nothing.
     */
    public void GetPoint() {
        StringRequest pointRequest = new StringRequest(
                Method.POST, MyConstant.ISNEW_TRYEAT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            strpoint = response;
                            JSONObject jsonObject = new JSONObject(strpoint);
                            MyConstant.NEW_TRYEAT = jsonObject.getString("is_view");
                            handler.sendEmptyMessage(3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        handler.sendEmptyMessage(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("server_token", MyConstant.SERVER_TOKEN);
                map.put("user_token", MyConstant.USER_TOKEN);
                map.put("sy", "1");
                map.put("lr", "1");
                return map;
            }
        };
        mQueue.add(pointRequest);
    }

    /**
     * GETs the version info. The empty params map adds nothing because Volley does not write a
     * body for GET. A parsed reply posts code 33, a network error only shows a toast, and a parse
     * failure does nothing.
     */
    public void GetUpdata() {
        StringRequest UpdataRequest = new StringRequest(
                Method.GET, MyConstant.UPDATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            str_updata = response;
                            JSONObject jsonObject = new JSONObject(str_updata);
                            version_number = jsonObject.getString("version_number");
                            download_url = jsonObject.getString("download_url");
                            update_desc = jsonObject.getString("update_desc");
                            handler.sendEmptyMessage(33);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        showToast("网络异常，请稍后再试");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                return map;
            }
        };
        mQueue.add(UpdataRequest);
    }


    /**
     * POSTs user_name and user_psw. All four reply keys are read with getString, so a missing key
     * throws and code 4 is never posted. The raw reply is kept in loginString for case 4. A
     * network error posts code 3.
     */
    public void GetToken() {
        StringRequest logintRequest = new StringRequest(
                Method.POST, MyConstant.USER_LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            loginString = response;
                            JSONObject jsonObject = new JSONObject(loginString);
                            is_success = jsonObject.getString("is_success");
                            reason = jsonObject.getString("reason");
                            server_token = jsonObject.getString("server_token");
                            user_token = jsonObject.getString("user_token");

                            //登录失败时应答的令牌为空，case 4 就显示未登录
                            handler.sendEmptyMessage(4);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        handler.sendEmptyMessage(3);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("user_name", user);
                map.put("user_psw", psw);
                return map;
            }
        };
        mQueue.add(logintRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // finish() removes this screen from the back stack once the login screen opens.
            case R.id.btn_login:
                openActivity(Login_Activity.class);
                finish();
                break;

            // Each entry below uses the same gate: an empty user token opens the login screen
            // instead of the target screen.
            case R.id.to_editmsg_layout:

                if (MyConstant.USER_TOKEN.equals("")) {
                    openActivity(Login_Activity.class);
                } else {
                    openActivity(EditMessageActivity.class);
                }
                break;

            case R.id.ln_myponit:
                if (MyConstant.USER_TOKEN.equals("")) {
                    openActivity(Login_Activity.class);
                } else {
                    openActivity(MyPointActivity.class);
                }
                break;

            case R.id.ln_mycollect:
                if (MyConstant.USER_TOKEN.equals("")) {
                    openActivity(Login_Activity.class);
                } else {
                    openActivity(MyCollectActivity.class);
                }
                break;

            case R.id.ln_tryeat:
                if (MyConstant.USER_TOKEN.equals("")) {
                    openActivity(Login_Activity.class);
                } else {
                    openActivity(MyTryEatActivity.class);
                }
                break;

            case R.id.my_order:
                if (MyConstant.USER_TOKEN.equals("")) {
                    openActivity(Login_Activity.class);
                } else {
                    openActivity(MyOrder.class);
                }
                break;

            case R.id.tv_myadress:
                if (MyConstant.USER_TOKEN.equals("")) {
                    openActivity(Login_Activity.class);
                } else {
                    openActivity(MyAdressActivity.class);
                }
                break;


            case R.id.call:

                // The negative button starts ACTION_CALL with a tel: URI, which dials directly and
                // needs the CALL_PHONE permission. The positive button has no listener and only
                // dismisses the dialog.
                new AlertDialog.Builder(this).setMessage("详情请咨询客服：010-12345678\n您需要现在咨询吗").
                        setNegativeButton("拨打热线", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //电话打开
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-12345678"));
                                startActivity(intent);
                            }
                        }).setPositiveButton("取消", null).show();
                break;

            case R.id.tv_canelogin:

                // Logout sets the token to an empty string rather than null, so onResume shows the
                // logged-out layout without starting auto-login. The saved credentials are
                // blanked, so a later code 2 finds nothing to send.
                MyConstant.USER_TOKEN = "";
                ln_my_click.setVisibility(View.GONE);
                rlt_go_editmsg.setVisibility(View.GONE);
                btn_login.setVisibility(View.VISIBLE);
                tv_canelogin.setVisibility(View.GONE);
                SharedPreferences mySharedPreferences = getSharedPreferences("login", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putString("user_token", "");
                editor.putString("server_token", "");
                editor.putString("user", "");
                editor.putString("psw", "");
                editor.commit();
                break;

            case R.id.tv_upadta:
                // Ignored until a GetUpdata reply has set version_number. It uses the same
                // dot-stripped comparison as case 33. For example, "2.0" against "2.0" gives 20 >=
                // 20, so the toast says the app is current.
                if (version_number != null) {
                    int my_v = Integer.parseInt(my_version.replace(".", ""));
                    int now_v = Integer.parseInt(version_number.replace(".", ""));
                    if (my_v >= now_v) {
                        showToast("当前是最新版本");
                    } else {
                        showUpdata();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True during the two seconds after the first back press.
     */
    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed (the method returns true) and passed to exit(). All
        // other keys get the default handling.
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Receives the delayed message queued by exit() and clears isExit, which closes the
     * double-press window.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    // 双击退出
    private void exit() {
        // The first press sets the flag, shows a hint and schedules a reset 2000 ms later. A
        // second press before the reset finishes the activity and ends the process with
        // System.exit(0).
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            this.finish();
            System.exit(0);
        }
    }

    /**
     * Deletes only the direct entries of the directory. File.delete fails on a non-empty
     * subdirectory, and every result is ignored. A null, missing or non-directory argument does
     * nothing.
     */
    public void deleteFilesByDirectory(File directory) {
        //删除目录下所有文件
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    /**
     * The title shows the installed and the latest version, and the message is update_desc. The
     * positive button starts ApkDownLoad with download_url and the application context, which
     * outlives this dialog and activity. The negative button only cancels. This is called from
     * case 33 and from the update click.
     */
    public void showUpdata() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.newlogo)
                .setTitle("当前版本：" + my_version + "\n最新版本：" + version_number)
                .setMessage(update_desc)
                .setPositiveButton("后台更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(MyActivity.this, "开始下载", Toast.LENGTH_SHORT).show();
                        new ApkDownLoad(getApplicationContext(), download_url, "优品优客", "版本升级").execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();

    }
}
