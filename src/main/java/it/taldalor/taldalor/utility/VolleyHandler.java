package it.taldalor.taldalor.utility;

/**
 * Lo stesso ImageLoader condiviso dello sfogliatore (getImageLoader(Context)).
 */
public class VolleyHandler extends it.taldalor.sfogliatore.utility.VolleyHandler
{
}
