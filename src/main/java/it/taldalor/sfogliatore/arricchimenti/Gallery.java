/*
 * Full-screen photo gallery for a serialized ArricchimentoFoto passed in the launching intent. Its
 * images are shown large in a ViewPager and as thumbnails in a horizontal list, both fed the same
 * list so a position means the same photo in each. Tapping a thumbnail moves the pager, and
 * swiping the pager highlights and scrolls to the matching thumbnail, both through
 * GalleryAdapter's selected index. A share panel slides in and out on its button. The Facebook,
 * Twitter and email buttons act only while the panel is open, handing the photo enrichment and
 * Timone's static publication texts to ShareItems.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoFoto;
import it.taldalor.sfogliatore.utility.AnimationUtility;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.LinkedList;

public class Gallery extends Activity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private HListView horizonta_list;
    private TextView gallery_title;
    private ArricchimentoFoto arricchimentoFoto;
    private GalleryAdapter galleryAdapter;

    private View btn_share;
    private View container_share;
    private boolean share_open = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arricchimento_gallery);
        // The launcher must put the enrichment under the "arricchimento" extra; without it the
        // cast yields null and getImmagini below throws.
        arricchimentoFoto = (ArricchimentoFoto) getIntent().getSerializableExtra("arricchimento");

        viewPager = (ViewPager) findViewById(R.id.image_gallery);
        horizonta_list = (HListView) findViewById(R.id.gallery_list);
        gallery_title = (TextView) findViewById(R.id.gallery_title);
        // Registering the activity itself means each page change reaches onPageSelected, which
        // drives the thumbnail highlight.
        viewPager.setOnPageChangeListener(this);

        findViewById(R.id.chiudi_finestra).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimationUtility.highlight(v);
                        finish();
                    }
                }
        );

        LinkedList<ArricchimentoFoto.Foto> immagini = arricchimentoFoto.getImmagini();
        if (immagini != null && immagini.size() > 0) {
            GalleryAdapterTop galleryAdapterTop = new GalleryAdapterTop(immagini);
            galleryAdapter = new GalleryAdapter(immagini);
            viewPager.setAdapter(galleryAdapterTop);
            horizonta_list.setAdapter(galleryAdapter);
            gallery_title.setText(arricchimentoFoto.getTitolo());

            horizonta_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Moves the large view to the tapped photo, then marks the same index in the
                    // strip and redraws it so the highlight follows.
                    viewPager.setCurrentItem(position);
                    galleryAdapter.setSelected(position);
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        } else
            finish();

        initShare();
    }

    /**
     * No menu items are inflated here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // galleryAdapter is assigned only when there are images, so this check skips the update
        // when no adapter exists.
        if (galleryAdapter != null && horizonta_list != null) {
            galleryAdapter.setSelected(position);
            galleryAdapter.notifyDataSetChanged();
            horizonta_list.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Finds the share panel views and wires the toggle button and the three share buttons;
     * share_open records whether the panel is showing.
     */
    private void initShare() {
        btn_share = findViewById(R.id.btn_share);
        container_share = findViewById(R.id.container_share);

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtility.highlight(v);
                // An open panel slides out to the right and becomes invisible, and a closed one
                // slides in and becomes visible; afterwards the flag is flipped.
                if (share_open) {
                    container_share.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_out_right));
                    container_share.setVisibility(View.INVISIBLE);
                } else {
                    container_share.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_in_right));
                    container_share.setVisibility(View.VISIBLE);
                }
                share_open = share_open ? false : true;
            }
        });

        findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless the share panel is open; the same check guards the
                // Twitter and email buttons.
                if (share_open) {
                    AnimationUtility.highlight(v);
                    ShareItems.shareArricchimento(Gallery.this, arricchimentoFoto, "FACEBOOK", Timone.testata, Timone.descTestata, Timone.descrIssue);
                }
            }
        });
        findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (share_open) {
                    AnimationUtility.highlight(v);
                    ShareItems.shareArricchimento(Gallery.this, arricchimentoFoto, "TWITTER", Timone.testata, Timone.descTestata, Timone.descrIssue);
                }
            }
        });
        findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (share_open) {
                    AnimationUtility.highlight(v);
                    ShareItems.shareArricchimento(Gallery.this, arricchimentoFoto, "EMAIL", Timone.testata, Timone.descTestata, Timone.descrIssue);
                }
            }
        });
    }
}
