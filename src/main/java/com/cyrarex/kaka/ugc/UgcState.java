/*
 * Integer codes for each stage of an upload's lifecycle, from uploading to failed.
 */
package com.cyrarex.kaka.ugc;

public interface UgcState {
    int UGC_Uploading = 0;
    int UGC_Committing = 1;
    int UGC_Verifing = 2;
    int UGC_Verified = 3;
    int UGC_UnVerifieds = 4;
    int UGC_UploadFailed = 5;
}
