/*
 * Shows site pages in a WebView with a toolbar and a progress bar. Session cookies are copied from
 * Api into the CookieManager before the first load, and copied back into Api after each page
 * finishes. Links to the site's host or its subdomains stay in the WebView; other links open in
 * the system browser. Camera and microphone requests from the site's own pages become Android
 * permission requests, and only what the user grants is passed on. File inputs open the content
 * picker. Back goes through page history before closing.
 */
package com.jalvenia.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tunnel web : charge une page du site dans une WebView,
 * avec les cookies de la session native (import/export bidirectionnel pour
 * garder l'utilisateur connecté des deux côtés) et un rapatriement des liens
 * sortants dans le navigateur système.
 */
public class WebActivity extends AppCompatActivity {
    /**
     * Intent extra keys, read in onCreate.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    /** Le site est celui de l'API : même racine, même hôte, mêmes cookies. */
    private static final String HOST = Uri.parse(Api.BASE).getHost();

    private WebView web;
    /**
     * File-chooser callback the WebView is waiting on. It is answered once, with the picked files
     * or null, and then cleared.
     */
    private ValueCallback<Uri[]> pendingFiles;
    /** Demande média du WebView en attente de la permission Android. */
    private PermissionRequest pendingMedia;
    private final ActivityResultLauncher<String[]> askMedia =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                // Only the resources whose Android permission was granted are passed on. For
                // example, if a request asks for both video and audio and only the microphone is
                // granted, only audio is granted.
                if (pendingMedia == null) return;
                List<String> ok = new ArrayList<>();
                for (String res : pendingMedia.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                            && Boolean.TRUE.equals(grants.get(Manifest.permission.CAMERA))) ok.add(res);
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                            && Boolean.TRUE.equals(grants.get(Manifest.permission.RECORD_AUDIO))) ok.add(res);
                }
                if (ok.isEmpty()) pendingMedia.deny();
                else pendingMedia.grant(ok.toArray(new String[0]));
                // Cleared so a later request starts fresh.
                pendingMedia = null;
            });

    /** Pages d'achat (packs, paiement, offres…). */
    static boolean isOfferPage(String url) {
        // Plain substring test on the lower-cased URL, so a match anywhere counts, including in
        // the query, e.g. "Premium.php?x=1".
        if (url == null) return false;
        String u = url.toLowerCase(Locale.ROOT);
        return u.contains("packs") || u.contains("paiement") || u.contains("checkout") || u.contains("commande")
                || u.contains("premium.php") || u.contains("offre");
    }

    /** Accepte une URL complète ou relative à la racine du site. */
    public static void open(Context c, String url, String title) {
        // Any URL starting with "http" is kept as is; anything else is appended to Api.BASE
        // unchanged.
        if (!url.startsWith("http")) url = Api.BASE + url;
        // Pages du site : force la version dans la langue de l'app.
        // The parameter goes before any #anchor, so that it reaches the server.
        if (url.startsWith(Api.BASE) && !url.contains("lang=")) {
            // No parameter is added if "lang=" already appears anywhere in the URL.
            url = Uri.parse(url).buildUpon().appendQueryParameter("lang", Tr.lang()).build().toString();
        }
        c.startActivity(new Intent(c, WebActivity.class)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title));
    }

    /**
     * A cancelled pick passes null to the waiting WebView callback.
     */
    private final ActivityResultLauncher<String> pickFiles =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
                if (pendingFiles != null) {
                    pendingFiles.onReceiveValue(uris == null ? null : uris.toArray(new Uri[0]));
                    pendingFiles = null;
                }
            });

    /** Vrai pour le domaine du site ou l'un de ses sous-domaines. */
    private static boolean isOwnHost(String host) {
        // The "." prefix means a host that only ends with the same letters does not match. If HOST
        // were "site.tld", then "m.site.tld" matches but "othersite.tld" does not.
        return host.equals(HOST) || host.endsWith("." + HOST);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        MaterialToolbar bar = new MaterialToolbar(this);
        bar.setBackgroundColor(getColor(R.color.mk_bordeaux));
        bar.setTitleTextColor(getColor(R.color.mk_gold_light));
        bar.setNavigationIcon(R.drawable.ic_back);
        bar.setNavigationIconTint(getColor(R.color.mk_gold_light));
        bar.setNavigationOnClickListener(v -> finish());
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Without a title extra, a default title is shown until the page title arrives.
        bar.setTitle(title != null ? title : "Maktoub");
        root.addView(bar);

        LinearProgressIndicator progress = new LinearProgressIndicator(this);
        progress.setIndicatorColor(getColor(R.color.mk_gold));
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(this, 3)));

        web = new WebView(this);
        // A height of 0 with weight 1 gives the WebView all the space left below the bar.
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Pont cookies : le site reçoit les mêmes cookies que l'API
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies are copied and flushed before loadUrl at the end of onCreate, so the first
        // request already carries the session.
        for (String c : Api.get().cookieStrings()) cm.setCookie(Api.BASE, c);
        cm.flush();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Media may start without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // The suffix lets the server tell requests from the app apart from browser requests.
        s.setUserAgentString(s.getUserAgentString() + " MaktoubAndroid/2");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String host = u.getHost() == null ? "" : u.getHost();
                // Returning false lets the WebView load the URL itself; returning true cancels it
                // after handing it to the browser. A URL with no host gets "" here and is sent to
                // the browser.
                if (isOwnHost(host)) return false; // reste dans le tunnel
                UiUtil.openWeb(WebActivity.this, u.toString()); // liens sortants → navigateur
                return true;
            }
            // Runs at the end of every page load, so cookies set by the site reach the native
            // session each time.
            @Override public void onPageFinished(WebView v, String url) {
                progress.setVisibility(android.view.View.GONE);
                // Rapatrie les cookies vers la session native
                Api.get().importCookies(CookieManager.getInstance().getCookie(Api.BASE));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                // The bar shows while loading and hides at 100.
                progress.setVisibility(p < 100 ? android.view.View.VISIBLE : android.view.View.GONE);
                progress.setProgress(p);
            }
            @Override public void onReceivedTitle(WebView v, String t) {
                // The page title replaces the toolbar title only when no title extra was given.
                if (title == null && t != null) bar.setTitle(t);
            }
            @Override public void onPermissionRequest(PermissionRequest req) {
                // Uniquement pour nos pages de confiance.
                Uri origin = req.getOrigin();
                // Requests whose origin host is missing or is not the site's host or a subdomain
                // are denied.
                if (origin == null || origin.getHost() == null || !isOwnHost(origin.getHost())) {
                    req.deny();
                    return;
                }
                List<String> perms = new ArrayList<>();
                for (String res : req.getResources()) {
                    // Only video and audio capture map to Android permissions; other resources in
                    // the same request are never granted.
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) perms.add(Manifest.permission.CAMERA);
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) perms.add(Manifest.permission.RECORD_AUDIO);
                }
                // A request with neither camera nor microphone is denied outright.
                if (perms.isEmpty()) { req.deny(); return; }
                // An earlier request still waiting is denied before the new one replaces it.
                if (pendingMedia != null) pendingMedia.deny();
                pendingMedia = req;
                askMedia.launch(perms.toArray(new String[0]));
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still waiting gets null before the new callback takes its place.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = cb;
                String[] types = p.getAcceptTypes();
                String mime = types != null && types.length > 0 && !types[0].isEmpty() ? types[0] : "*/*";
                if (mime.contains(",")) mime = mime.split(",")[0].trim();
                // If the picker cannot be launched, the callback is dropped and false is returned.
                try { pickFiles.launch(mime); return true; }
                catch (Exception e) { pendingFiles = null; return false; }
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back steps through page history first and closes the screen only when there is
                // none.
                if (web.canGoBack()) web.goBack(); else finish();
            }
        });

        // A fresh start loads the URL from the intent; after recreation the saved WebView history
        // is restored instead.
        if (state == null) web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        else web.restoreState(state);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saved here so that restoreState in onCreate can rebuild the WebView history.
        web.saveState(out);
    }

    @Override protected void onDestroy() {
        // The WebView is destroyed with the activity.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
