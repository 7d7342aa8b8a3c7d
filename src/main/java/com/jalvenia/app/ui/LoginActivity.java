package com.jalvenia.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.notify.Push;

import java.util.HashMap;
import java.util.Map;

/** Connexion : e-mail + mot de passe, lien vers l'inscription et le mot de passe oublié. */
public class LoginActivity extends AuthBase {

    @Override
    protected void setup() {
        heading.setText("Bon retour sur Maktoub 🌙");
        intro.setVisibility(View.GONE);
        tilPass2.setVisibility(View.GONE);
        submit.setText(R.string.login);
        link1.setText("Pas encore de compte ? Créer un compte");
        link1.setOnClickListener(v -> { startActivity(new Intent(this, RegisterActivity.class)); finish(); });
        link2.setText(R.string.forgot_password);
        link2.setVisibility(View.VISIBLE);
        // The reset itself happens on the site (e-mail link), not in the app.
        link2.setOnClickListener(v -> WebActivity.open(this, "mot-de-passe-oublie.php",
                getString(R.string.forgot_password)));
    }

    /** Vérifie les champs dans l'ordre, puis envoie la connexion. */
    @Override
    protected void onSubmit() {
        String email = text(this.email).trim();
        String pass = text(this.pass);

        if (email.isEmpty())    { tilEmail.setError("Indiquez votre adresse e-mail."); return; }
        if (!validEmail(email)) { tilEmail.setError("Adresse e-mail invalide."); return; }
        if (pass.isEmpty())     { tilPass.setError("Indiquez votre mot de passe."); return; }

        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", pass);

        busy(true);
        Api.get().postJson("userLogin", body, (json, err) -> {
            busy(false);
            if (err != null) { showError(err); return; }
            if (!Api.ok(json)) {
                showError(Api.error(json, "E-mail ou mot de passe incorrect."));
                return;
            }
            Session.get().setLoggedIn(email);
            // Starts the notification poll now that there is a member to poll for.
            Push.init(getApplication());
            Toast.makeText(this, "Connexion réussie ✅", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
