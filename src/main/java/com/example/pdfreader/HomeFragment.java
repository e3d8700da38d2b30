/*
 * Inflates the home layout and sends each button press to the host activity through
 * HomeFragmentListener. onAttach takes the host as the listener, onCreateView wires the clicks and
 * hides the playback bar through it, and onDetach clears it, so the listener is set only between
 * attach and detach.
 */
package com.example.pdfreader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Home screen shown in MainActivity's fragment container. Each button hands on to the activity
 * through HomeFragmentListener.
 */
public class HomeFragment extends Fragment {

    private HomeFragmentListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the interface fails here at attach time, before any view is built,
        // instead of at the first click.
        if (context instanceof HomeFragmentListener) {
            listener = (HomeFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement HomeFragmentListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Each lambda reads the listener field when clicked, not when wired.
        view.findViewById(R.id.buttonChoose).setOnClickListener(v -> listener.openFilePicker());
        view.findViewById(R.id.buttonLibrary).setOnClickListener(v -> listener.openLibrary());
        view.findViewById(R.id.buttonFenixBrowser).setOnClickListener(v -> listener.openWebBrowser());
        view.findViewById(R.id.action_view_bookmarks).setOnClickListener(v -> listener.openBookmarks());
        view.findViewById(R.id.buttonMenu).setOnClickListener(v -> listener.showMenuDialog());

        // The playback bar belongs to a loaded document, so it is hidden on the home screen.
        listener.hidePlaybackProgressBar();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the fragment from holding on to the activity once it is
        // detached.
        listener = null;
    }
}
