/*
 * Registration screen on the shared auth layout. setup relabels the common widgets for sign-up,
 * and onSubmit checks the e-mail and password locally before posting them to the userRegister
 * endpoint. On success it marks the session logged in and offers to open profile creation. Checks
 * stop at the first failing rule, so each attempt shows one field error at most. The network call
 * only happens once every rule passes, with busy switched on around it.
 */
package com.jalvenia.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;

import java.util.HashMap;
import java.util.Map;

/** Inscription : e-mail + mot de passe + validation, puis invitation à créer le profil. */
public class RegisterActivity extends AuthBase {

    @Override
    protected void setup() {
        heading.setText(R.string.register);
        intro.setText("Rejoignez la plateforme marocaine de mariage sérieux. "
                + "Vous compléterez votre profil (prénom, ville, photo…) juste après.");
        submit.setText("Créer mon compte");
        link1.setText("Déjà un compte ? Se connecter");
        // Finishing after starting login means back does not return to this registration screen.
        link1.setOnClickListener(v -> { startActivity(new Intent(this, LoginActivity.class)); finish(); });
        // The second link has no use here, so it is hidden.
        link2.setVisibility(View.GONE);
    }

    @Override
    protected void onSubmit() {
        // Only the e-mail is trimmed. Passwords are compared exactly as typed, so a trailing space
        // counts as a character.
        String email = text(this.email).trim();
        String pass = text(this.pass);
        String pass2 = text(this.pass2);

        if (email.isEmpty())                        { tilEmail.setError("Indiquez votre adresse e-mail."); return; }
        if (!validEmail(email))                     { tilEmail.setError("Adresse e-mail invalide."); return; }
        if (pass.isEmpty())                         { tilPass.setError("Choisissez un mot de passe."); return; }
        // Length counts UTF-16 chars: "abc12" (5) is rejected and "abc123" (6) passes.
        if (pass.length() < 6)                      { tilPass.setError("Le mot de passe doit contenir au moins 6 caractères."); return; }
        if (!pass.equals(pass2))                    { tilPass2.setError("Les deux mots de passe ne correspondent pas."); return; }

        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", pass);
        body.put("website", "");
        body.put("ref", "");

        busy(true);
        Api.get().postJson("userRegister", body, (json, err) -> {
            // busy is cleared before any branch, so the busy state ends on error and on success
            // alike.
            busy(false);
            if (err != null) { showError(err); return; }
            if (!Api.ok(json)) {
                showError(Api.error(json, "Inscription impossible. Réessayez."));
                return;
            }
            // The typed e-mail becomes the session identity. The response is only checked through
            // Api.ok and is not read for user data.
            Session.get().setLoggedIn(email);
            Toast.makeText(this, "Compte créé ✅ Bienvenue !", Toast.LENGTH_SHORT).show();
            /* Première étape guidée : créer le profil */
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Bienvenue sur Maktoub 💍")
                    .setMessage("Dernière étape : créez votre profil (prénom, ville, photo…) pour être visible.")
                    .setPositiveButton("Créer mon profil", (d, w) -> {
                        // Both buttons finish this screen and the dialog cannot be dismissed any
                        // other way, so registration never stays open after success.
                        startActivity(new Intent(this, MyProfileActivity.class));
                        finish();
                    })
                    .setNegativeButton("Plus tard", (d, w) -> finish())
                    .setCancelable(false)
                    .show();
        });
    }
}
