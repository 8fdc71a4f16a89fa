/*
 * Hosts a bottom radio group that swaps four tab fragments in one container, and at start-up also
 * checks the server for a newer build and shows a one-time consent dialog. checkRb is the single
 * path for tab switching: it hides the fragment in dataFragment, creates the selected one if
 * needed, and adds or shows it in one transaction. Fragments call back through openRw/getData to
 * hand a string to the task tab, and through jiedanPost to submit a request with the shared token.
 * The update path runs bbgx, then dilog and downLoad, then either the install-permission settings
 * screen or updatebb, which opens the downloaded APK only if its package name and signatures match
 * the installed app.
 */
package com.calrilia.app.rwgl

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.rwgl.consts.Consts
import com.calrilia.app.rwgl.fragment.EcommerceFragment
import com.calrilia.app.rwgl.fragment.HomeFragment
import com.calrilia.app.rwgl.fragment.MyFragment
import com.calrilia.app.rwgl.fragment.TaskFragment
import com.calrilia.app.rwgl.net.DownloadCallback
import com.calrilia.app.rwgl.net.StringCallback
import com.calrilia.app.rwgl.utils.FileUtil
import com.calrilia.app.rwgl.utils.NetUtil
import com.calrilia.app.rwgl.utils.SharedUtil

import java.io.File
import java.text.DecimalFormat
import java.util.HashMap

class MainActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {

    /**
     * Each tab fragment is created on its first selection and then kept, so later switches hide
     * and show the same instance.
     */
    private var homeFragment: HomeFragment? = null
    private var taskFragment: TaskFragment? = null
    private var ecommerceFragment: EcommerceFragment? = null
    private var myFragment: MyFragment? = null

    /**
     * The fragment currently shown, which checkRb hides before showing the next one; it is null
     * only before the first checkRb call.
     */
    private var dataFragment: Fragment? = null
    private var transaction: FragmentTransaction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
    }

    private fun init() {
        findViewById<RadioGroup>(R.id.rg_main_check).setOnCheckedChangeListener(this)
        // These direct calls do not change the radio group's checked state: they add my, then
        // task, then home, so home ends up visible and the other two are added but hidden, while
        // the ecommerce fragment waits for its first selection.
        checkRb(R.id.rb_main_my)
        checkRb(R.id.rb_main_task)
        checkRb(R.id.rb_main_home)
        bbgx()
        wxts()
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Reads the group's current checked id instead of checkedId; a null group passes null,
        // which matches no branch in checkRb.
        checkRb(group?.checkedRadioButtonId)
    }

    private fun checkRb(id: Int?) {
        // A fresh transaction is started on every switch and committed at the end of this method.
        transaction = supportFragmentManager.beginTransaction()
        if (dataFragment != null && transaction != null) {
            transaction!!.hide(dataFragment!!)
        }
        // An id outside the four buttons leaves dataFragment unchanged, so the previous fragment
        // is hidden and then shown again in the same transaction.
        when (id) {
            R.id.rb_main_home -> {
                if (homeFragment == null) {
                    homeFragment = HomeFragment()
                }
                dataFragment = homeFragment
            }
            R.id.rb_main_task -> {
                if (taskFragment == null) {
                    taskFragment = TaskFragment()
                }
                dataFragment = taskFragment
            }
            R.id.rb_main_ecommerce -> {
                if (ecommerceFragment == null) {
                    ecommerceFragment = EcommerceFragment()
                }
                dataFragment = ecommerceFragment
            }
            R.id.rb_main_my -> {
                if (myFragment == null) {
                    myFragment = MyFragment()
                }
                dataFragment = myFragment
            }
        }
        // Each fragment is added only once; after that it is shown, so its view and state survive
        // tab switches.
        if (dataFragment != null && !dataFragment!!.isAdded) {
            transaction?.add(R.id.fragment, dataFragment!!)
        } else {
            transaction?.show(dataFragment!!)
        }
        transaction?.commit()
    }

    private var type = 0
    private var data = ""
    /**
     * Stores nr for the task tab and marks it pending with type = 1, then checks the task radio
     * button, which fires onCheckedChanged and switches the fragment.
     */
    fun openRw(nr: String) {
        data = nr
        type = 1
        val rb = findViewById<RadioButton>(R.id.rb_main_task)
        rb.isChecked = true
    }
    fun openMy() {
        val rb = findViewById<RadioButton>(R.id.rb_main_my)
        rb.isChecked = true
    }
    /**
     * Hands out the pending string once: the first call after openRw returns it and resets type to
     * 0. Example: openRw("a") followed by two getData() calls yields "a" and then "".
     */
    fun getData(): String {
        return if (type == 0) {
            ""
        } else {
            type = 0
            data
        }
    }

    fun hideInput() {
        val inputmanger = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView can return null before the window has a decor view; in that case nothing
        // is hidden.
        val v = window.peekDecorView()
        v?.let {
            inputmanger.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    //接单
    fun jiedanPost(rwid: String) {
        // Posts the shared token and the given id to getjiedan while a progress dialog is shown;
        // onCancel dismisses that dialog, and onError replaces it with the network-error message.
        val map = HashMap<String, Any>()
        map["tokenId"] = Consts.token
        map["id"] = rwid
        showDialog()
        NetUtil.netPost("getjiedan", map, object: StringCallback() {
            override fun onStart() {

            }

            override fun onCancel() {
                dismissDialog()
            }

            override fun onError(e: Throwable) {
                showDialog(getString(R.string.net_error), 0)
            }

            override fun onNext(s: String) {
                val parser = JsonParser()
                try {
                    val obj = parser.parse(s) as JsonObject
                    if (!obj.isJsonNull) {
                        // A response with success false is passed whole to responseError; a
                        // non-object body or a missing success field throws and lands in the catch
                        // below.
                        val success = obj["success"].asBoolean
                        if (success) {
                            showDialog("成功接受此订单", 0)
                        } else {
                            responseError(obj)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        })
    }

    //版本更新
    var update_pb: ProgressBar? = null
    /**
     * Set by dilog and read by the download callbacks; while they are null, progress updates skip
     * the views.
     */
    var tv_update: TextView? = null
    var update_dialog: AlertDialog? = null

    /**
     * Formats the percentage with two decimals, e.g. 25.0 becomes "25.00".
     */
    private val df = DecimalFormat("0.00")//设置保留位数

    /**
     * 获取当前版本号
     */
    private val currentVersionCode: Int
        get() {
            // Returns the installed versionCode, or -1 if the package lookup throws.
            try {
                val manager = this.packageManager
                val info = manager.getPackageInfo(this.packageName, 0)
                return info.versionCode
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return -1
        }

    private fun bbgx() {
        val map = HashMap<String, Any>()
        // Sends the installed version code. A success response must carry newApkUrl, and the
        // progress dialog is built before the download starts so the callbacks have views to
        // update.
        map["nowUserBanbenHao"] = currentVersionCode
        NetUtil.netPost("bbgx", map, object : StringCallback() {
            override fun onStart() {

            }

            override fun onCancel() {

            }

            // Failures of this check are ignored, and no dialog has been opened that would need
            // dismissing.
            override fun onError(e: Throwable?) {

            }

            override fun onNext(str: String?) {
                val parser = JsonParser()
                try {
                    val obj = parser.parse(str) as JsonObject
                    if (!obj.isJsonNull) {
                        val success = obj["success"].asBoolean
                        if (success) {
                            val downloadUrl = obj["newApkUrl"].asString
                            dilog()
                            downLoad(downloadUrl)
                        } else {
                            responseError(obj)
                        }
                    }
                } catch (e: Exception) {
                    e.stackTrace
                }
            }
        })
    }

    /**
     * Byte total from onTotal, kept so onNext can compute a percentage.
     */
    private var total = 0

    private fun downLoad(url: String) {
        NetUtil.Download(this@MainActivity, url, null, object : DownloadCallback() {

            override fun onTotal(total: Int) {
                if (update_pb != null) {
                    update_pb!!.max = total
                }
                // Qualified with this@MainActivity because the parameter shadows the field.
                this@MainActivity.total = total
            }

            override fun onStart() {

            }

            override fun onNext(read: Int) {
                if (update_pb != null) {
                    update_pb!!.progress = read
                }
                // Share of total as a percentage; e.g. 512 read of 2048 gives 25.0, shown as
                // "25.00%".
                val progress = (read / total.toFloat() * 100)
                if (tv_update != null) {
                    tv_update!!.text = df.format(progress.toDouble()) + "%"
                }
            }

            override fun onCancel() {
                update_dialog?.dismiss()
                // From Android O, installing an APK needs the per-app unknown-sources permission.
                // Without it the user goes to settings first, and updatebb then runs from
                // onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                    showAlert()
                } else {
                    updatebb()
                }
            }

            override fun onError(e: Throwable?) {
                update_dialog?.dismiss()
                showDialog(getString(R.string.net_error), 0)
            }
        })
    }

    private fun showAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("安装权限")
        builder.setMessage("需要打开允许来自此来源，请去设置中开启此权限")
        // The dialog cannot be closed by back or outside taps, so this button is the only way out;
        // the SDK check guards the RequiresApi call.
        builder.setPositiveButton("确定") { _, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                toInstallPermissionSettingIntent()
            }
        }
        builder.setCancelable(false)
        builder.setIcon(R.mipmap.ic_launcher)
        val dialog = builder.create()
        dialog.show()
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun toInstallPermissionSettingIntent() {
        val packageUri = Uri.parse("package:$packageName")
        val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
        // Request code 221 is matched in onActivityResult to resume the install.
        startActivityForResult(settingsIntent, 221)
    }

    private fun updatebb() {
        // The APK is expected under this fixed name in the downfile save path.
        val filepath = FileUtil.getSaveFilePath(this, "downfile")
        val apk = File(filepath, "xyh.apk")
        // The installer opens only for an archive that passes the signature check; otherwise the
        // update stops with no message.
        if (!isSignedUpdateOfThisApp(apk)) {
            return
        }
        FileUtil.openFile(apk, this)
    }

    @Suppress("DEPRECATION")
    private fun isSignedUpdateOfThisApp(apk: File): Boolean {
        return try {
            // GET_SIGNATURES is deprecated, hence the suppression; an archive that cannot be
            // parsed yields null and a false result.
            val archive = packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
                ?: return false
            // The checks run in order: same package name, then the signature sets of the archive
            // and of the installed app must both exist, be non-empty and be equal. Any exception
            // counts as a mismatch.
            if (archive.packageName != packageName) return false
            val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            archiveSigs.isNotEmpty() && archiveSigs == installedSigs
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the 221 settings request retries the install; other results
        // do nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 221) {
                updatebb()
            }
        }
    }

    private fun dilog() {
        val dialog = AlertDialog.Builder(this)
        // Builds the non-cancelable progress dialog and stores its bar and label for the download
        // callbacks, which dismiss it in onCancel or onError.
        val view = LayoutInflater.from(this).inflate(R.layout.update, null)
        update_pb = view.findViewById(R.id.update_pb)
        tv_update = view.findViewById(R.id.tv_update)
        dialog.setView(view)
        dialog.setCancelable(false)
        update_dialog = dialog.show()
    }

    @SuppressLint("SetTextI18n")
    private fun wxts() {
        // Shown until the user accepts once; accepting stores wxts = true through SharedUtil, and
        // the early return skips the dialog from then on.
        if (SharedUtil.getBoolean(this, "wxts", false)) return else {
            val dialog = Dialog(this)
            val view = View.inflate(this, R.layout.sm_layout, null)
            val value = view.findViewById<TextView>(R.id.value)
            val appname = getString(R.string.app_name)
            // The message is built in pieces so the two link spans can be appended between plain
            // text.
            value.text = "欢迎您使用$appname!\n我们非常重视保护您的个人信息和隐私安全。在您使用我们的产品和服务前，请您务必仔细阅读并充分了解$appname" + "和"
            val sb = SpannableString("《隐私政策》")
            // Each span covers the whole bracketed title and opens WebActivity with a title and a
            // page address.
            sb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@MainActivity, WebActivity::class.java).putExtra("title", "隐私政策").putExtra("url", "http://app.example/xyh/yinsishuoming.html"))
                }
            }, 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            value.append(sb)
            value.append("和")
            val sb2 = SpannableString("《用户协议》")
            sb2.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@MainActivity, WebActivity::class.java).putExtra("title", "用户协议").putExtra("url", "http://app.example/xyh/yonghuxieyi.html"))
                }
            }, 0, sb2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            value.append(sb2)
            value.append("。\n您点击【同意】，既表示您或您的监护人已阅读并同意上述条款。如您点击【不同意】，将可能导致我们继续使用我们的产品和服务。")
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            value.movementMethod = LinkMovementMethod.getInstance()
            view.findViewById<Button>(R.id.quit).setOnClickListener {
                // Declining closes this activity.
                finish()
            }
            view.findViewById<Button>(R.id.queding).setOnClickListener {
                SharedUtil.putBoolean(this, "wxts", true)
                dialog.dismiss()
            }
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(false)
            // The dialog cannot be closed by back or outside taps, so one of its two buttons must
            // be pressed.
            dialog.setCancelable(false)
            dialog.show()
        }
    }
}
