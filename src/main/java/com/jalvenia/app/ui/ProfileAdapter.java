package com.jalvenia.app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalvenia.app.R;
import com.jalvenia.app.api.Api;
import com.jalvenia.app.data.Session;
import com.jalvenia.app.model.Profile;

import java.util.ArrayList;
import java.util.List;

/** Cartes de profils (photo, prénom, âge, lieu, marques, favori) pour les grilles. */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.VH> {

    private final List<Profile> items = new ArrayList<>();

    /** Remplace toutes les cartes. */
    public void set(List<Profile> data) {
        items.clear(); items.addAll(data); notifyDataSetChanged();
    }

    /** Ajoute une page de cartes à la suite. */
    public void add(List<Profile> data) {
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /** Redessine les cœurs après un changement de favoris. */
    public void refreshFavorites() {
        // A payload rebinds the same card instead of cross-fading a new one.
        notifyItemRangeChanged(0, items.size(), "fav");
    }

    @Override public int getItemCount() { return items.size(); }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        Profile p = items.get(pos);
        Context ctx = h.itemView.getContext();
        h.name.setText(p.age > 0 ? p.prenom + ", " + p.age : p.prenom);
        h.location.setText(p.location().isEmpty() ? "" : "📍 " + p.location());
        String marks = UiUtil.join("  ", p.presenceLabel(), p.isVerified() ? "✅" : "", p.isNew ? "🆕" : "");
        h.status.setText(marks);
        h.status.setVisibility(marks.isEmpty() ? View.GONE : View.VISIBLE);
        h.facts.setText(UiUtil.join(" · ", p.situation, p.etudes));
        h.ribbon.setVisibility(p.featured ? View.VISIBLE : View.GONE);
        h.count.setText("📷 " + p.photoCount);
        h.count.setVisibility(p.photoCount > 1 ? View.VISIBLE : View.GONE);

        String url = Api.absolute(p.photo);
        // Recycled holders drop the previous card's photo first.
        if (url != null) Glide.with(h.photo).load(url).centerCrop().into(h.photo);
        else { Glide.with(h.photo).clear(h.photo); h.photo.setImageResource(R.drawable.ic_person); }

        boolean fav = Session.get().isFavorite(p.id);
        h.fav.setImageResource(fav ? R.drawable.ic_heart : R.drawable.ic_heart_outline);
        h.fav.setContentDescription(ctx.getString(fav ? R.string.favorite_remove : R.string.favorite_add));
        h.fav.setOnClickListener(v -> {
            if (!Session.get().isLoggedIn()) { ctx.startActivity(new Intent(ctx, LoginActivity.class)); return; }
            Actions.toggleFavorite(v, p);
        });
        h.itemView.setOnClickListener(v -> ProfileDetailActivity.open(ctx, p));
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView photo, fav;
        final TextView name, location, status, facts, count;
        final View ribbon;
        VH(View v) {
            super(v);
            photo = v.findViewById(R.id.photo);
            fav = v.findViewById(R.id.fav);
            name = v.findViewById(R.id.name);
            location = v.findViewById(R.id.location);
            status = v.findViewById(R.id.status);
            facts = v.findViewById(R.id.facts);
            count = v.findViewById(R.id.count);
            ribbon = v.findViewById(R.id.ribbon);
        }
    }
}
