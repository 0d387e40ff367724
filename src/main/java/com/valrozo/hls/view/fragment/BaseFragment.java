package com.valrozo.hls.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.xutils.x;

/**
 * Fragment基类
 * activity and context are the host Activity, set in onAttach, so they are usable from onCreate
 * on (context also works for dialogs). onCreateView inflates setLayout(), injects the @ViewInject
 * fields, then calls onBaseCreateView and setInterfaceView, like BaseActivity.
 */
public abstract class BaseFragment extends Fragment {
    public Activity activity;
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(setLayout(), container, false);
        //注入@ViewInject控件
        x.view().inject(this, view);
        onBaseCreateView(view, savedInstanceState);
        setInterfaceView();
        return view;
    }

    public abstract int setLayout();

    public abstract void onBaseCreateView(View view, Bundle savedInstanceState);

    public abstract void setGenericNodataOrNonetwork();

    public abstract void setInterfaceView();
}
