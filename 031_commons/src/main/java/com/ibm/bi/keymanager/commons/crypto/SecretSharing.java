package com.ibm.bi.keymanager.commons.crypto;

import com.codahale.shamir.Scheme;
import com.ibm.bi.keymanager.commons.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.ibm.bi.keymanager.commons.crypto.Hashes.sha256;

public class SecretSharing {
	private final Scheme scheme;
	private final int minJoinPieces;

	/**
	 * this class handles splitting secrets into pieces and joining pieces using Shamir's secret sharing algorithm.
	 *
	 * @param totalPieces  the number of pieces
	 * @param minJoinPieces the minimal number of pieces needed for joining
	 */
	public SecretSharing(int totalPieces, int minJoinPieces) {
		this.minJoinPieces = minJoinPieces;
		scheme = new Scheme(new SecureRandom(), totalPieces, minJoinPieces);
	}

	/**
	 * splits a string into pieces.
	 *
	 * @param secret the secret to be split
	 * @return an array that contains the secret pieces
	 */
	public String[] splitSecretUsingShamir(String secret) {
		try {
			byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
			String integrity = Base64.getEncoder().encodeToString(sha256(secretBytes)).substring(0, 32);
			Map<Integer, byte[]> pieces = scheme.split(secretBytes);
			return pieces.entrySet().stream()
					.map(entry -> encodeShamirPiece(integrity, entry.getKey(), entry.getValue()))
					.toArray(String[]::new);
		} catch (Exception t) {
			throw ErrorCode.COULD_NOT_SPLIT_SECRET_INTO_PIECES.exception(t);
		}
	}

	private String encodeShamirPiece(String integrityToken, Integer rank, byte[] value) {
		return integrityToken + "#" + rank + "#" + Base64.getEncoder().encodeToString(value);
	}

	/**
	 * joins shamir secret pieces.
	 *
	 * @param pieces the pieces
	 * @return the joined secret
	 */
	public String joinSecretUsingShamir(String[] pieces) {
		List<String> distinctPieces = Arrays.stream(pieces).distinct().collect(Collectors.toList());
		if (distinctPieces.size() >= minJoinPieces) {
			try {
				Map<Integer, byte[]> pieceRankToValue = new HashMap<>();
				String lastIntegrityToken = null;
				for (String currentPiece : distinctPieces) {
					String[] pieceParts = currentPiece.split("#");
					if (pieceParts.length != 3) throw ErrorCode.COULD_NOT_JOIN_SECRET_PIECES_UNDECODABLE_PIECE.exception(currentPiece);
					String integrityToken = pieceParts[0];
					if (lastIntegrityToken != null && !integrityToken.equals(lastIntegrityToken))
						throw ErrorCode.COULD_NOT_JOIN_SECRET_PIECES_INCOHERENT_PIECES.exception();
					lastIntegrityToken = integrityToken;
					pieceRankToValue.put(Integer.parseInt(pieceParts[1]), Base64.getDecoder().decode(pieceParts[2]));
				}
				if (pieceRankToValue.size() < minJoinPieces)
					throw ErrorCode.COULD_NOT_JOIN_SECRET_PIECES_MIN_UNMET.exception();
				byte[] joinedBytes = scheme.join(pieceRankToValue);
				String joinedIntegrity = Base64.getEncoder().encodeToString(sha256(joinedBytes)).substring(0, 32);
				if (!joinedIntegrity.equals(lastIntegrityToken))
					throw ErrorCode.COULD_NOT_JOIN_SECRET_PIECES_INCOHERENT_PIECES.exception();
				return new String(joinedBytes, StandardCharsets.UTF_8);
			} catch (Exception t) {
				throw ErrorCode.COULD_NOT_JOIN_SECRET_PIECES.exception(t);
			}
		}
		else throw ErrorCode.COULD_NOT_JOIN_SECRET_PIECES_MIN_UNMET.exception();
	}
}
