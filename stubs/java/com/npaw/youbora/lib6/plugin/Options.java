/* Stand-in for the Youbora lib6 analytics library, which is not served: only what the sample app and VelnodexAdapter call. */
package com.npaw.youbora.lib6.plugin;

public class Options
{
    private String mAccountCode;

    public Options()
    {
    }

    public void setAccountCode(String accountCode)
    {
        mAccountCode = accountCode;
    }
}
