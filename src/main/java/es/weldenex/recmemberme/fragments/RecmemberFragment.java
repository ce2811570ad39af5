/*
 * Shows one page of a template gallery. newInstance packs the page data into arguments, onCreate
 * reads back the template path and free flag, and onCreateView loads the image in the background
 * and marks the page as free or paid. For paid pages it sets up in-app billing, and only after
 * setup and an inventory query both succeed does it write the product's localized price onto the
 * seal. The host activity must be a RecmemberFragmentActivity, because its memory cache is read
 * directly.
 */
package es.weldenex.recmemberme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;

import es.weldenex.recmemberme.R;
import es.weldenex.recmemberme.activities.RecmemberFragmentActivity;
import es.weldenex.recmemberme.asynctasks.BitmapEnImageViewBackground;
import es.weldenex.recmemberme.utils.RecmemberUtils;

import java.util.ArrayList;
import java.util.List;

public class RecmemberFragment extends Fragment {

    /**
     * Display width in pixels, read in onCreate and used in onCreateView to size the square image.
     */
    private int screenWidth;
    private String template;
    /**
     * Only the exact string "1" counts as free. Null or any other value shows the paid seal.
     */
    private String isFree;
    private TextView imageSello;
    private ImageView imageSelloPremium;
    /**
     * Created only for paid pages, each time their view is built.
     */
    private IabHelper iabHelper;


    /**
     * Values travel in a Bundle so the framework can recreate the fragment with the same data.
     * onCreate and onCreateView read them back under these keys.
     */
    public static RecmemberFragment newInstance(int num,String template, String isFree, String templateCompleto, int visualization) {
        RecmemberFragment f = new RecmemberFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("template", template);
        args.putString("isFree", isFree);
        args.putInt("visualization", visualization);
        args.putString("templateCompleto",templateCompleto);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, so the page later falls into the paid branch.
        template = getArguments() != null ? getArguments().getString("template") : null;
        isFree = getArguments() != null ? getArguments().getString("isFree") : null;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.atllibrary_galeria_zoom, container, false);
        // The page number lets the activity find this page's view among the pager's children
        if (getArguments() != null) {
            v.setTag(getArguments().getInt("num"));
        }

        // Density converts the 40dp margin to pixels. For example, screenWidth 1080 and density 3
        // give 1080 - 120 = 960 pixels for both width and height.
        float scale = this.getResources().getDisplayMetrics().density;

        // Passing the same value for width and height requests a square target, and FIT_CENTER
        // keeps the image's aspect ratio inside it.
        new BitmapEnImageViewBackground((ImageView) v.findViewById(R.id.imageViewZoom),
                    		template,((RecmemberFragmentActivity)getActivity()).mMemoryCache, getActivity(),
                    		(int)(screenWidth-(40*scale)), (int)(screenWidth-(40*scale)), null, ImageView.ScaleType.FIT_CENTER)
                    		.execute(0);




        //Sello gratuito o de pago

        imageSello = (TextView) v.findViewById(R.id.imageSello);
        imageSelloPremium = (ImageView) v.findViewById(R.id.imageSelloPremium);
        if(isFree == null || !isFree.equals("1")){

            imageSello.setBackgroundResource(R.drawable.sello_no_gratuito);


            iabHelper = new IabHelper(getActivity(),
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            // Setup is asynchronous, so the view is returned first and the price text appears
            // later.
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                String skuPlantilla = "712345";
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // On failure this only logs, and the seal keeps its paid background without a
                    // price.
                    if (!result.isSuccess()) {
                        Log.d("BILLING", "Problem setting up In-app Billing: " + result);
                    }
                    else{

                        // Method that will be called when the querying task is done.
                        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener =
                                new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result,
                                                                         Inventory inventory) {

                                        // Is it a failure?
                                        if (result.isFailure()) {
                                            // A failed query leaves the seal text unchanged.
                                            return;
                                        }

                                        // skuPlantilla is the only SKU queried, so it is the one
                                        // whose details are read here.
                                        String templatePrice = inventory.getSkuDetails(skuPlantilla).getPrice();

                                        imageSello.setText(templatePrice);


                                    }
                                };



                        List<String> additionalSkuList = new ArrayList<String>();
                        additionalSkuList.add(skuPlantilla);
                        // Passing true asks for product details as well as owned purchases, and
                        // the list names which SKU's details to fetch.
                        iabHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);

                    }
                }
            });
        }else{
            imageSello.setBackgroundResource(R.drawable.sello_gratuito);
        }


        //Miramos si es usuario premium
        if(RecmemberUtils.isPremiumInApp(getActivity()) ==1) {
            imageSelloPremium.setVisibility(View.VISIBLE);
        }else{
            imageSelloPremium.setVisibility(View.INVISIBLE);
        }


        return v;
    }

}
