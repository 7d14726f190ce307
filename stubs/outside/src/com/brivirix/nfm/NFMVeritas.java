// Stand-in for outside code: com.brivirix.nfm.NFMVeritas, an account's Enterprise Vault (Veritas) settings; the back end only passes it on.
package com.brivirix.nfm;

public class NFMVeritas {
}
