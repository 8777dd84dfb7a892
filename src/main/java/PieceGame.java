/**
 * Holds one piece that the player is positioning on the board grid. It moves the piece by touch
 * drag or keys, snapped to the tile step, and draws it tinted by whether it fits. When confirmed,
 * it commits the piece to the board and the host. spawnPiece fills the active piece from a
 * template. handleEvent and handleKey move it. update, called every frame, reads the overlay slot
 * and the static request flags, then places the piece, releases it or reports a result. A
 * placement needs every covered cell inside Board.cells and unblocked, and in state 25 it also
 * needs the enabled OccupancyMap to allow the piece's cell.
 */
public class PieceGame {
	private int stepX;
	private int stepY;
	/**
	 * -1 means no cell is pending. spawnPiece uses pendingColumn and pendingRow once, then resets
	 * pendingColumn to -1.
	 */
	public static int pendingColumn = -1;
	public static int pendingRow;
	protected Widget overlay;
	private OccupancyMap boardMap;
	private MapObject activePiece;
	private GameCanvas host;
	private Viewport viewport;
	private int tileWidth;
	private int tileHeight;
	private StatusLabel statusLabel;
	/**
	 * handleKey sets this flag and update clears it. While it is true, handleKey ignores every
	 * key.
	 */
	public static boolean fastDrop = false;
	/**
	 * Becomes true when a type 1000 event hits the piece. Becomes false on an event of type 1202,
	 * 1302 or 1101.
	 */
	private boolean dragging = false;
	
	public PieceGame(GameCanvas host) {
		this.host = host;
		this.viewport = host.getViewport();
		this.tileWidth = 16;
		this.tileHeight = 16;
		this.statusLabel = PieceRegistry.getLabel(125);
		// The step is the tile size scaled to the viewport and serves as the snapping modulus.
		// With a 16-pixel tile and a scale of 2, the step is 32.
		this.stepX = (int)Viewport.scaleX((float)this.tileWidth);
		this.stepY = (int)Viewport.scaleY((float)this.tileHeight);
		this.overlay = MenuBuilder.createOverlay();
		this.boardMap = new OccupancyMap(this.tileWidth, this.tileHeight);
	}
	
	// Returns 1 when the piece was placed, 2 when it was released and 4 when Rules rejected the placement.
	public int update(int repeatCount) {
		MapObject selected = null;
		// Returns 0 with no active piece, also 0 when no input arrives or an invalid confirm is
		// handled, and 3 for slot value 3.
		if ((selected = this.activePiece) == null) {
			return 0;
		} else {
			MapObject current;
			// Every frame, each active child without a label receives statusLabel before the piece
			// updates.
			if (selected != null && selected.getChildCount() > 0) {
				Board.collectChildren(selected, false);
				while ((current = Board.nextCollected(1)) != null) {
					if (current.isActive() && !current.hasLabel()) {
						current.addLabel(this.statusLabel);
					}
				}
			}

			selected.update(repeatCount);
			PooledCoord keyState = null;
			if (this.overlay != null) {
				keyState = this.overlay.getSlot(repeatCount);
			}

			// The && binds tighter than ||, so fastDrop or confirmRequested confirms even with no
			// overlay slot. Both flags are cleared first, so one request is used up whether or not
			// placement succeeds.
			if (keyState != null && keyState.getValue() == 4 || fastDrop || MenuBuilder.confirmRequested) {
				MenuBuilder.confirmRequested = false;
				fastDrop = false;
				if (this.isPlacementValid()) {
					int col;
					int row;
					// In state 25, an enabled pattern that disallows the piece's column and row
					// discards the piece instead of leaving it active.
					if (GameStateController.getState() == 25) {
						col = selected.getColumn();
						row = selected.getRow();
						if (this.boardMap.isEnabled() && !this.boardMap.allows(col, row)) {
							this.releasePiece();
							return 2;
						}
					}

					// Placing records the price as a negative transaction under 137 and the reward
					// under 136. setActivePiece(null) runs before host.addObject, which strips
					// label 131 from the placed piece.
					if (Rules.canAfford(selected.getPrice())) {
						Board.place(selected, true);
						selected.commit();
						selected.attachViewport(this.host.getViewport());
						Board2.logTransaction(selected, -selected.getPrice(), 137);
						Board2.logTransaction(selected, selected.getReward(), 136);
						Rules.grantReward(selected.getReward());
						this.setActivePiece((MapObject)null);
						this.host.addObject(selected);
						GameStateController.onPiecePlaced(selected);
						UpgradeManager.onPiecePlaced(selected);
						return 1;
					}

					return 4;
				}

				// In build mode, an invalid confirm shows an alert. Type 3 gets a fixed text.
				// Other types get text 202 when the piece is in bounds and at least one covered
				// cell is unblocked, and text 203 when the piece is out of bounds or every cell is
				// blocked. The text is filled with the width and height.
				if (GameStateController.isBuildMode()) {
					current = this.activePiece;
					String message;
					if (current.getType() == 3) {
						message = MenuBuilder.getText(204);
					} else {
						int col = current.getColumn();
						int width = current.getWidth();
						boolean overlap = false;
						if (col >= 0 && col + width <= Board.cells.length) {
							int row = current.getRow();
							int height = current.getHeight();
							if (row >= 0 && row + height <= Board.cells[0].length) {
								label83:
								for (int x = col; x < col + width; ++x) {
									for (int y = row; y < row + height; ++y) {
										if (!Board.isBlocked(current, x, y)) {
											overlap = true;
											break label83;
										}
									}
								}
							}
						}

						int key;
						if (overlap) {
							key = 202;
						} else {
							key = 203;
						}

						message = MenuBuilder.formatStrings(MenuBuilder.getText(key), new String[]{"" + current.getWidth(), "" + current.getHeight()});
					}

					Alerts.show(message);
				} else {
					// Outside build mode, an invalid confirm only switches state: 11 goes to 8 and
					// 25 goes to 21.
					switch(GameStateController.getState()) {
						case 11:
							GameStateController.setState((byte)8, true);
							break;
						case 25:
							GameStateController.setState((byte)21, true);
							break;
						default:
							break;
					}
				}

				return 0;
			} else if (keyState != null && keyState.getValue() == 5 || MenuBuilder.cancelRequested) {
				MenuBuilder.cancelRequested = false;
				this.releasePiece();
				return 2;
			} else if (keyState != null && keyState.getValue() == 3) {
				return 3;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Draws the board map, then the piece sprite. A valid spot gets one steady tint. An invalid
	 * spot alternates between two tints every 250 ms, because currentTimeMillis % 500 splits each
	 * half second in two.
	 */
	public final void render(Canvas canvas) {
		if (this.activePiece == null) {
			return;
		}
		
		this.renderPiece(canvas);
		canvas.beginTint();
		if (this.isPlacementValid()) {
			canvas.setTint(-9392272);
		} else if(System.currentTimeMillis() % 500 < 250) {
			canvas.setTint(-73441184);
		} else {
			canvas.setTint(-73432992);
		}
		
		Viewport vp = this.viewport;		
		int drawX = vp.toScreenX(this.activePiece.getX());
		int drawY = vp.toScreenY(this.activePiece.getY());
		canvas.setBlend(1024, 1024);
		this.activePiece.getSprite().draw(drawX, drawY, 0);
		// The overlay is anchored at the middle of the piece's bottom edge. For example, 3 tiles
		// of 16 pixels at scale 1 give 48, halved to a 24-pixel offset.
		int w = (int) Viewport.scaleX((float) (this.activePiece.getWidth() * this.tileWidth));
		
		w >>= 1;
		drawX += w;
		drawY += (int)Viewport.scaleY((float)(this.activePiece.getHeight() * this.tileHeight));
		if (this.overlay != null) {
			this.overlay.setPosition(drawX, drawY);
		}
		
		canvas.endTint();
		if (this.overlay != null) {
			this.overlay.update(canvas);
		}
		
	}
	
	private void renderPiece(Canvas canvas) {
		OccupancyMap map = this.getBoardMap();
		int value = -1;
		// Types 1 to 4 select map styles 3 to 6. Any other type passes -1.
		switch(this.activePiece.getType()) {
			case 1:
				value = 3;
				break;
			case 2:
				value = 4;
				break;
			case 3:
				value = 5;
				break;
			case 4:
				value = 6;
				break;
			default:
		}

		map.setStyle(value);
		this.getBoardMap().draw(canvas, this.viewport, false);
	}
	
	/**
	 * Assumes activePiece is non-null; update and render check this first. Example: column 5 with
	 * width 3 covers columns 5 to 7 and needs 8 <= Board.cells.length. Rows are checked the same
	 * way against Board.cells[0].length.
	 */
	protected boolean isPlacementValid() {
		MapObject piece;
		int col = (piece = this.activePiece).getColumn();
		int width = piece.getWidth();
		if (col >= 0 && col + width <= Board.cells.length) {
			int row = piece.getRow();
			int height = piece.getHeight();
			if (row >= 0 && row + height <= Board.cells[0].length) {
				for (int x = col; x < col + width; ++x) {
					for (int y = row; y < row + height; ++y) {
						if (Board.isBlocked(piece, x, y)) {
							return false;
						}
					}
				}

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public final void renderBoardMap(Canvas canvas) {
		if (this.activePiece == null) {
			return;
		}		
		this.renderPiece(canvas);
	}
	
	public final void handleEvent(GameEvent event) {
		if (this.overlay != null) {
			this.overlay.handle(event);
		}

		if (this.dragging) {
			// Any event other than these three types moves the piece while dragging.
			if (event.getType() != 1202 && event.getType() != 1302 && event.getType() != 1101) {
				TouchPoint point = event.getPoint();
				int x = point.getX();
				int y = point.getY();
				MapObject piece = null;
				if ((piece = this.activePiece) != null) {
					Viewport vp = this.viewport;
					int tw = this.tileWidth;
					int th = this.tileHeight;
					int screenWidth = Screen.getWidth();
					int screenHeight = Screen.getHeight();
					int offX = tw;
					int offY = th;
					// Clamping keeps the pointer at least one tile away from each screen edge.
					int clampedX = Math.min(Math.max(x, offX), screenWidth - offX);
					int clampedY = Math.min(Math.max(y, offY), screenHeight - offY);
					float worldX = vp.toWorldX(clampedX);
					float worldY = vp.toWorldY(clampedY);
					// Subtraction binds before >>. With width 3 and tile 16, the offset is (48 -
					// 16) >> 1 = 16, which places the pointer over the piece's middle tile.
					int halfWidth = tw * piece.getWidth() - tw >> 1;
					worldX -= halfWidth;
					int halfHeight = th * piece.getHeight() - th >> 1;
					worldY -= halfHeight;
					// Snap to the grid step
					int deltaX = (int) worldX;
					// The cast truncates and only the integer remainder is removed, so the
					// fraction survives. For example, worldX 70.5 with step 32 gives a remainder
					// of 6 and a result of 64.5.
					deltaX %= this.stepX;
					worldX -= deltaX;
					int deltaY = (int) worldY;
					deltaY %= this.stepY;
					worldY -= deltaY;
					piece.setPosition(worldX, worldY);
				}
			} else {
				this.dragging = false;
			}

			// Every event during a drag is marked handled, including the event that ends it.
			event.handled = true;
		} else {
			// A drag starts only from a type 1000 event whose point hits the piece.
			if (event.getType() == 1000) {
				MapObject ptr = this.activePiece;
				if (ptr == null) {
					return;
				}

				if (ptr.hitTest(event)) {
					this.dragging = true;
					event.handled = true;
				}
			}

		}
	}
	
	public final void handleKey(int key, int keyState, int keyCode) {
		GameEvent event;
		if (fastDrop) {
			return;
		} else if (key == 22) {
			fastDrop = true;
			return;
		} else if (keyState == 0 && keyCode == 53) {
			fastDrop = true;
			return;
		} else if (keyState == 0) {
			(event = new GameEvent()).setType(1000);
			event.setPoint(Camera.getViewX(), Camera.getViewY());
			this.handleEvent(event);
			event.setType(1200);
			event.setPoint(Camera.getViewX(), Camera.getViewY());
			this.handleEvent(event);
		} else {
			(event = new GameEvent()).setType(1201);
			event.setPoint(Camera.getViewX(), Camera.getViewY());
			this.handleEvent(event);
			event.setType(1202);
			event.setPoint(Camera.getViewX(), Camera.getViewY());
			this.handleEvent(event);
		}
	}
	
	public final void spawnPiece(int pieceId) {
		MapObject next;
		// An unknown id does nothing. The new piece becomes active before the template is copied
		// into it.
		if ((next = PieceRegistry.getTemplate(pieceId)) != null) {
			MapObject selected = MapObject.create((byte)5);
			this.setActivePiece(selected);
			MapObject.copy(next, selected);
			Viewport vp = this.viewport;
			float worldX;
			float worldY;
			
			if(pendingColumn == -1) {
				// Without a pending cell, the piece is centred on screen, converted to world
				// coordinates and snapped like a drag.
				worldX = vp.toWorldX((Screen.getWidth() >> 1) - (selected.getWidth() * this.tileWidth >> 1));
				worldY = vp.toWorldY((Screen.getHeight() >> 1) - (selected.getHeight() * this.tileHeight >> 1));
				int alignedX = (int)worldX;
				alignedX %= this.stepX;
				worldX -= alignedX;
				int alignedY = (int)worldY;
				alignedY %= this.stepY;
				worldY -= alignedY;
				selected.setPosition(worldX, worldY);
			} else {
				// A pending cell is used unscaled, in tile units, with no snapping.
				worldX = pendingColumn * this.tileWidth;
				worldY = pendingRow * this.tileHeight;
				selected.setPosition(worldX, worldY);
				pendingColumn = -1;
			}

			// Clears a stale confirm so the new piece is not placed on the next update.
			MenuBuilder.confirmRequested = false;
			selected.initialize();
			selected.attachHost(this.host);
			// Outside build mode, a type 1 piece is flagged and refreshed.
			if (!GameStateController.isBuildMode() && selected.getType() == 1) {
				selected.setFlagged(true);
				selected.refresh();
			}

		}
	}
	
	public final void releasePiece() {
		if (this.activePiece != null) {
			this.activePiece.dispose();
		}

		this.setActivePiece((MapObject)null);
	}
	
	/**
	 * Null columns disable the pattern, so the state 25 check in update no longer rejects.
	 */
	public final void setPattern(int[] columns, int[] rows) {
		this.getBoardMap().setEnabled(columns != null);
		this.getBoardMap().setPattern(columns, rows);
	}
	
	protected OccupancyMap getBoardMap() {
		return this.boardMap;
	}
	
	/**
	 * Label 131 always moves to whichever piece is active, and is removed from the previous one.
	 */
	protected final void setActivePiece(MapObject piece) {
		if (this.activePiece != null) {
			this.activePiece.removeLabel(131);
		}

		if (piece != null) {
			piece.addLabel(PieceRegistry.getLabel(131));
		}

		this.activePiece = piece;
	}
	
	protected final GameCanvas getHost() {
		return this.host;
	}
	
	protected final MapObject getActivePiece() {
		return this.activePiece;
	}
	
	protected final Viewport getViewport() {
		return this.viewport;
	}
	
	protected final int getTileWidth() {
		return this.tileWidth;
	}
	
	protected final int getTileHeight() {
		return this.tileHeight;
	}
}
