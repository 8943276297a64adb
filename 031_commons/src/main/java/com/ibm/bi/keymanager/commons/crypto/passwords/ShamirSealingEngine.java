/*
 * Seals and unseals a string with a secret that is rebuilt from pieces on each call instead of
 * being held in a field. A call joins the supplied pieces through SecretSharing and, if a
 * verification hash was given, checks the joined secret against it. It then runs the inherited
 * encrypt or decrypt, with Base64 on the sealed side. Finally it overwrites the secret and the
 * pieces in place. An instance serves one seal or unseal; after that both methods throw.
 */
package com.ibm.bi.keymanager.commons.crypto.passwords;

import com.ibm.bi.keymanager.commons.crypto.SecretSharing;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

public class ShamirSealingEngine extends PasswordBasedSealingEngine {

    private final Supplier<String[]> piecesSupplier;
    private final SecretSharing secretSharing;
    /**
     * Set after the first completed seal or unseal, because by then maskPieces has overwritten the
     * strings the supplier returned and the secret can no longer be joined from them.
     */
    private volatile boolean isEngineUsed;

    public ShamirSealingEngine(int totalPieces, int minJoinPieces, String... pieces) {
        // The lambda hands back the same array on every call, so maskPieces overwrites the very
        // strings the caller passed in.
        this(totalPieces, minJoinPieces, () -> pieces);
    }

    public ShamirSealingEngine(int totalPieces, int minJoinPieces, Supplier<String[]> piecesSupplier) {
        this (totalPieces, minJoinPieces, piecesSupplier, null);
    }

    public ShamirSealingEngine(int totalPieces, int minJoinPieces, Supplier<String[]> piecesSupplier, String verificationBcrypt) {
        super(verificationBcrypt);
        this.piecesSupplier = piecesSupplier;
        this.secretSharing = new SecretSharing(totalPieces, minJoinPieces);
    }

    @Override
    public String unseal(String sealedString) {
        if(!isEngineUsed) {
            String secret = this.secretSharing.joinSecretUsingShamir(this.piecesSupplier.get());
            if(this.verificationBcrypt != null) {
                this.verifySecretIntegrity(secret);
            }
            String unsealed = new String(this.decrypt(secret, Base64.getDecoder().decode(sealedString)), StandardCharsets.UTF_8);
            Util.maskStringContent(secret);
            maskPieces();
            isEngineUsed = true;
            return unsealed;
        } else throw new UnsupportedOperationException("Engine has already been used, create a new instance to perform your operation");
    }

    private void maskPieces() {
        for(String piece: this.piecesSupplier.get()){
            Util.maskStringContent(piece);
        }
    }

    @Override
    public String seal(String unsealedString) {
        if(!isEngineUsed) {
            String secret = secretSharing.joinSecretUsingShamir(piecesSupplier.get());
            if(this.verificationBcrypt != null) {
                this.verifySecretIntegrity(secret);
            }
            String sealed = Base64.getEncoder().encodeToString(encrypt(secret, unsealedString.getBytes(StandardCharsets.UTF_8)));
            Util.maskStringContent(secret);
            maskPieces();
            isEngineUsed = true;
            return sealed;
        } else throw new UnsupportedOperationException("Engine has already been used, create a new instance to perform your operation");
    }
}
