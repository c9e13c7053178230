/*
 * Fills one page of a four-step first-use advice pager: newInstance stores the page index in the
 * fragment arguments, and onCreateView reads it back to choose the step picture, the advice text
 * and which of the four bullet indicators is highlighted. Only the bullet for the current page is
 * changed; the other three keep the image set in the layout.
 */
package com.pririlio.onconnect;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fragment associé au pager pour l'affichage des conseils avant une première utilisation du produit
 */
public class ScreenSlidePageFragment extends Fragment {

    /**
     * Shows the picture for the current step.
     */
    private ImageView ivStep;
    private TextView tvMessageStep;
    /**
     * Page indicators, one per step; index 0 uses ivBp1 through index 3 using ivBp4.
     */
    private ImageView ivBp1;
    private ImageView ivBp2;
    private ImageView ivBp3;
    private ImageView ivBp4;

    /**
     * The page number this fragment represents.
     */
    private int position;

    /**
     * The framework recreates fragments through this no-argument constructor, so the page index
     * must travel in the arguments bundle instead.
     */
    public ScreenSlidePageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        ivStep = (ImageView) rootView.findViewById(R.id.ivStep);
        ivBp1 = (ImageView) rootView.findViewById(R.id.ivBp1);
        ivBp2 = (ImageView) rootView.findViewById(R.id.ivBp2);
        ivBp3 = (ImageView) rootView.findViewById(R.id.ivBp3);
        ivBp4 = (ImageView) rootView.findViewById(R.id.ivBp4);

        tvMessageStep = (TextView) rootView.findViewById(R.id.tvMessageStep);

        // Récupération du numéro de l'étape
        position = getArguments().getInt("position");

        // CONSEILS POUR UNE PREMIERE UTILISATION
        switch (position) {
            // Only positions 0 to 3 are handled; any other value leaves the page with the layout
            // defaults.
            case 0:
                ivStep.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.s_conseils_suivi_step1));
                ivBp1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bulletpoint_selected));
                // Html.fromHtml renders markup contained in the advice string resource.
                tvMessageStep.setText(Html.fromHtml(getString(R.string.BalanceTutorialAdvice1)));

                break;
            case 1:
                ivStep.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.s_conseils_suivi_step2));
                ivBp2.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bulletpoint_selected));
                tvMessageStep.setText(Html.fromHtml(getString(R.string.BalanceTutorialAdvice2)));

                break;
            case 2:
                ivStep.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.s_conseils_suivi_step3));
                ivBp3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bulletpoint_selected));
                tvMessageStep.setText(Html.fromHtml(getString(R.string.BalanceTutorialAdvice3)));

                break;
            case 3:
                ivStep.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.s_conseils_suivi_step4));
                ivBp4.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bulletpoint_selected));
                // The last step instead formats the synchronise button title into its advice text
                // and does not parse HTML.
                tvMessageStep.setText(String.format(getResources().getString(R.string.BalanceTutorialAdvice4), getResources().getString(R.string.ButtonSynchronizeTitle)));

                break;
        }

        return rootView;
    }

    /**
     * Factory method for this fragment class. Constructs a new fragment for the
     * given page number.
     */
    public static ScreenSlidePageFragment newInstance(int position) {
        // Arguments survive recreation of the fragment, which is why the position is stored there
        // rather than in a field.
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }
}
