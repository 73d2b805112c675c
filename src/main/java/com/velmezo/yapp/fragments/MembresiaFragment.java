/*
 * Shows three membership images in a ViewFlipper that changes image by itself. onCreateView
 * inflates the layout and adds the images one by one through flipperimages. The click and
 * FragmentCallback methods have no effect.
 */
package com.velmezo.yapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.velmezo.yapp.R;
import com.velmezo.yapp.utils.FragmentCallback;

public class MembresiaFragment extends Fragment implements View.OnClickListener, FragmentCallback
{
    ViewFlipper v_flipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static MembresiaFragment newInstance(Bundle bundle) {
        MembresiaFragment fragment = new MembresiaFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_membresia, container, false);

        v_flipper = view.findViewById(R.id.v_flipper);

        // The images are shown in the order of this array.
        int imagenes [] = {R.drawable.img_mem1, R.drawable.img_mem2,  R.drawable.img_mem3};

        for (int i= 0; i < imagenes.length; i++){
            flipperimages(imagenes[i]);
        }

        return view;
    }

    /**
     * Each call adds one ImageView and then sets the interval, auto-start and animations again.
     * The values are the same every time, so the result does not depend on how many images there
     * are.
     */
    public void flipperimages(int imagen)
    {
        ImageView imageView = new ImageView(getContext());
        // The image is set as the background, so it stretches to the ImageView's bounds.
        imageView.setBackgroundResource(imagen);
        v_flipper.addView(imageView);
        // The interval is 4000 ms per image, so the three images cycle once every 12 seconds.
        v_flipper.setFlipInterval(4000);
        // With auto-start the flipper begins cycling as soon as it is attached to a window,
        // without a call to startFlipping.
        v_flipper.setAutoStart(true);

        v_flipper.setInAnimation(getContext(), android.R.anim.slide_in_left);
        v_flipper.setOutAnimation(getContext(), android.R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void agregarAsistirEvento(boolean resultado) {

    }

    @Override
    public void eliminarAsistirEvento(boolean resultado) {

    }

    @Override
    public void contadorImpresionesCallback(boolean contadorCallback) {

    }
}
