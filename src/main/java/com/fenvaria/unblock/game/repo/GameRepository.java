/*
 * Catalogs game sets from a bundled CSV and serves games from gzipped JSON bundles, either the
 * built-in resource or expansion files downloaded into app storage. A game is found through its
 * set's bundle, then by its ID in that bundle's map, and its Base64 text is decoded into a
 * SolvedGameStateGroup. Parsed bundles are cached per bundle, and one background downloader per
 * bundle tracks progress until its file exists, which is what makes a set available.
 */
package com.fenvaria.unblock.game.repo;

import android.content.Context;

import com.b12n.android.AppLog;
import com.b12n.common.util.Base64;
import com.b12n.common.util.Codec;
import com.b12n.common.util.Func;
import com.b12n.common.util.Lists;
import com.b12n.common.util.tabulardata.CSVReader;
import com.fenvaria.unblock.App;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.ServiceClient;
import com.fenvaria.unblock.game.core.SolvedGameStateGroup;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CountingOutputStream;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@Singleton
public class GameRepository {

	public static final int GAMES_PER_SET = 16;

	private final ServiceClient serviceClient;
	private final Codec base64Codec;
	private final Gson gson;
	/**
	 * Filled lazily by getGameBundleData; Hashtable methods are synchronized, so reads outside the
	 * lock are still safe per call.
	 */
	private final Map<GameBundle, GameBundleData> gameBundleDataMap;
	private final Map<GameBundle, GameBundleDownloader> downloaders;
	private final ImmutableList<GameSetInfo> gameSetInfoList;
	/**
	 * Row position of each set name in gameSetInfoList; row order decides which set comes next.
	 */
	private final ImmutableMap<String, Integer> gameSetInfoIndex;

	@Inject
	public GameRepository(ServiceClient serviceClient, @Base64 Codec base64Codec, Gson gson) {
		this.serviceClient = serviceClient;
		this.base64Codec = base64Codec;
		this.gson = gson;
		this.gameBundleDataMap = new Hashtable<>();
		this.downloaders = new Hashtable<>();

		// Each row needs set_name, difficulty and bundle values that match enum constant names, or
		// valueOf throws; a repeated set name makes the map builder's build throw.
		try (InputStream in = App.getInstance().getResources().openRawResource(R.raw.game_sets)) {
			try (CSVReader reader = new CSVReader(in, StandardCharsets.US_ASCII)) {
				ImmutableList.Builder<GameSetInfo> list = ImmutableList.builder();
				ImmutableMap.Builder<String, Integer> index = ImmutableMap.builder();
				int idx = 0;

				while (reader.hasNext()) {
					Map<String, String> row = reader.next();
					GameSetInfo setInfo = new GameSetInfo(
						row.get("set_name"),
						Difficulty.valueOf(row.get("difficulty")),
						GameBundle.valueOf(row.get("bundle"))
					);
					index.put(setInfo.getName(), idx);
					list.add(setInfo);
					idx++;
				}

				gameSetInfoList = list.build();
				gameSetInfoIndex = index.build();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public List<GameSetInfo> getGameSetsByDifficulty(Difficulty difficulty) {
		return Lists.filter(gameSetInfoList, new Func<GameSetInfo, Boolean>() {
			@Override
			public Boolean call(GameSetInfo x) {
				return x.getDifficulty() == difficulty;
			}
		});
	}

	/**
	 * Advances within the set up to position 16, then to position 1 of the next CSV row: a-3 gives
	 * a-4, a-16 gives the next set's first game, and the last set's last game gives null. The set
	 * name must be in the catalog.
	 */
	public GameId getNextGame(GameId game) {
		if (game.getPositionInSet() < GAMES_PER_SET)
			return new GameId(game.getSetName(), game.getPositionInSet() + 1);

		int gameSetIdx = gameSetInfoIndex.get(game.getSetName());

		if (gameSetIdx + 1 < gameSetInfoList.size())
			return new GameId(gameSetInfoList.get(gameSetIdx + 1).getName(), 1);

		return null;
	}

	public boolean isGameAvailable(String gameId) {
		GameId parsedGameId;

		try {
			parsedGameId = new GameId(gameId);
		} catch (Exception e) {
			return false;
		}

		return isGameAvailable(parsedGameId);
	}

	/**
	 * Only the set is checked, so any position in an available set counts as available.
	 */
	public boolean isGameAvailable(GameId gameId) {
		if (!isGameSetAvailable(gameId.getSetName()))
			return false;

		return true;
	}

	public boolean isGameSetAvailable(String gameSet) {
		GameBundle bundle = getGameBundleByGameSetName(gameSet);

		if (bundle == null)
			return false;

		// BUILT_IN has no file and is always available; an expansion counts once its downloaded
		// file exists.
		File file = getGameBundleJsonFile(bundle);
		return file == null || file.exists();
	}

	public void initiateGameSetDownload(String gameSet) {
		if (isGameSetAvailable(gameSet))
			return;

		GameBundle bundle = getGameBundleByGameSetName(gameSet);
		GameBundleDownloader downloader = downloaders.get(bundle);

		// A running or finished downloader is left alone; only a failed one, or none, is replaced,
		// which lets a failed download be retried.
		if (downloader != null && downloader.getStatus() != GameBundleDownloaderStatus.FAILED)
			return;

		downloader = new GameBundleDownloader(bundle, serviceClient);
		downloaders.put(bundle, downloader);
		new Thread(downloader).start();
	}

	public int getGameSetDownloadProgress(String gameSet) {
		GameBundle bundle = getGameBundleByGameSetName(gameSet);
		GameBundleDownloader downloader = downloaders.get(bundle);

		if (downloader == null)
			return -1;

		return downloader.getProgress();
	}

	public void uninstallGameSet(String gameSet) {
		GameBundle bundle = getGameBundleByGameSetName(gameSet);

		if (bundle == null)
			return;

		File file = getGameBundleJsonFile(bundle);

		// Forgetting the downloader lets a later initiateGameSetDownload start afresh and makes
		// progress read -1 again.
		if (file != null) {
			file.delete();
			downloaders.remove(bundle);
		}
	}

	public SolvedGameStateGroup getGameById(String gameId) {
		return getGameById(new GameId(gameId));
	}

	public SolvedGameStateGroup getGameById(GameId gameId) {
		GameBundle bundle = getGameBundleByGameSetName(gameId.getSetName());

		if (bundle == null)
			throw new IllegalArgumentException("Game bundle not found for set \"" + gameId.getSetName() + "\"");

		GameBundleData data = getGameBundleData(bundle);
		String encoded = data.getGames()
		                     .get(gameId.getId());

		return new SolvedGameStateGroup(data.getWidth(), data.getHeight(), base64Codec.decode(encoded));
	}

	public Difficulty getGameDifficulty(String gameId) {
		return getGameDifficulty(new GameId(gameId));
	}

	public Difficulty getGameDifficulty(GameId gameId) {
		return gameSetInfoList.get(gameSetInfoIndex.get(gameId.getSetName()))
		                      .getDifficulty();
	}

	/**
	 * Linear scan of the catalog that returns null for an unknown set, which callers treat as
	 * unavailable, ignore or reject.
	 */
	protected GameBundle getGameBundleByGameSetName(String gameSet) {
		for (GameSetInfo set : gameSetInfoList) {
			if (set.getName()
			       .equals(gameSet))
				return set.getBundle();
		}

		return null;
	}

	/**
	 * Same name the downloader renames its finished file to; null for BUILT_IN, which has no file
	 * to check or delete.
	 */
	protected File getGameBundleJsonFile(GameBundle bundle) {
		if (bundle == GameBundle.BUILT_IN)
			return null;

		return new File(App.getInstance()
		                   .getFilesDir(), bundle.name() + ".json.gz");
	}

	protected InputStream openGameBundleFile(GameBundle bundle) throws IOException {
		if (bundle == GameBundle.BUILT_IN)
			return App.getInstance()
			          .getResources()
			          .openRawResource(R.raw.built_in_game_bundle);

		return App.getInstance()
		          .openFileInput(bundle.name() + ".json.gz");
	}

	/**
	 * Double-checked caching: the first lookup skips the lock once a bundle is cached, and the
	 * second, under the lock, stops two threads from parsing one bundle twice. Data is stored only
	 * after a full parse, so a failed read caches nothing.
	 */
	protected GameBundleData getGameBundleData(GameBundle bundle) {
		GameBundleData data = gameBundleDataMap.get(bundle);

		if (data == null) {
			synchronized (this) {
				data = gameBundleDataMap.get(bundle);

				if (data == null) {
					AppLog.i("Loading game bundle " + bundle);

					try (InputStream in = openGameBundleFile(bundle)) {
						try (GZIPInputStream gzipIn = new GZIPInputStream(in)) {
							try (InputStreamReader reader = new InputStreamReader(gzipIn, StandardCharsets.US_ASCII)) {
								data = gson.fromJson(reader, GameBundleData.class);
							}
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}

					gameBundleDataMap.put(bundle, data);
				}
			}
		}

		return data;
	}

	/**
	 * PENDING until the content length arrives, DOWNLOADING while bytes come in, INSTALLING after
	 * a 200 reply while the file is written, then COMPLETED; any other reply or exception ends in
	 * FAILED.
	 */
	protected enum GameBundleDownloaderStatus {
		PENDING,
		DOWNLOADING,
		INSTALLING,
		COMPLETED,
		FAILED,
	}

	protected static class GameBundleDownloader
		implements Runnable, ServiceClient.DownloadListener {

		private final GameBundle gameBundle;
		private final ServiceClient serviceClient;
		/**
		 * Volatile because run writes these on the download thread while getProgress reads them
		 * from other threads.
		 */
		private volatile GameBundleDownloaderStatus status;
		private volatile long size;
		private volatile CountingOutputStream out;

		public GameBundleDownloader(GameBundle gameBundle, ServiceClient serviceClient) {
			this.status = GameBundleDownloaderStatus.PENDING;
			this.size = 0;
			this.gameBundle = gameBundle;
			this.serviceClient = serviceClient;
		}

		public GameBundleDownloaderStatus getStatus() {
			return status;
		}

		@Override
		public void run() {
			try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
				// The counting stream is published in the out field before download starts, so
				// getProgress can read the byte count while DOWNLOADING.
				try (CountingOutputStream out = this.out = new CountingOutputStream(buffer)) {
					status = serviceClient.download(
						"MammothService",
						"/unblock/expansion/" + gameBundle + ".json.gz",
						out,
						this
					) == 200
						     ? GameBundleDownloaderStatus.INSTALLING
						     : GameBundleDownloaderStatus.FAILED;

					if (status == GameBundleDownloaderStatus.INSTALLING) {
						// The body is written to a timestamped temporary file and then renamed, so
						// the final name that marks a set as installed appears only once all bytes
						// are written.
						String tempFilename = gameBundle.name() + ".json.gz." + System.currentTimeMillis();

						try (OutputStream fileOut = App.getInstance()
						                               .openFileOutput(tempFilename, Context.MODE_PRIVATE)) {
							fileOut.write(buffer.toByteArray());
						}

						new File(App.getInstance()
						            .getFilesDir(), tempFilename).renameTo(new File(App.getInstance()
						                                                                 .getFilesDir(), gameBundle.name() + ".json.gz"));
						status = GameBundleDownloaderStatus.COMPLETED;
					}
				}
			} catch (Exception e) {
				status = GameBundleDownloaderStatus.FAILED;
			}
		}

		public int getProgress() {
			switch (status) {
				case PENDING:
					return 0;

				case DOWNLOADING:
					// Maps received bytes to 1..98, between PENDING's 0 and INSTALLING's 99; e.g.
					// 500 of 1000 bytes gives 500*97/1000 = 48, plus 1 = 49.
					return (int)(out.getCount() * 97 / size) + 1;

				case INSTALLING:
					return 99;

				case COMPLETED:
					return 100;

				case FAILED:
					return -1;

				default:
					throw new IllegalStateException();
			}
		}

		@Override
		public void onContentLength(long contentLength) {
			// Size is written before the status changes, so a reader that sees DOWNLOADING also
			// sees the reported length.
			size = contentLength;
			status = GameBundleDownloaderStatus.DOWNLOADING;
		}

		@Override
		public void onResponseCode(int statusCode) {}
	}
}
