/*
 * Reads an event script from a binary stream and runs it against a chosen set of players. The
 * constructor reads a target kind, a selection mode, a threshold and a list of actions. Each
 * action is a small object that reads its own bytes, an ObjectEvent, or a marker string. apply()
 * calls getTargets() to pick players from the current BoardScreen. It then runs every action, in
 * stored order, on each player in turn. Target kinds 3 and 4 filter players by item count or built
 * count through collectByA and collectByB, each with a matching descending bubble sort.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class EventScript
{
	// 目標
	public byte kind;
	
	// 範圍
	public byte mode;
	/**
	 * Threshold compared with each player's count by collectByA and collectByB when mode is 0, 1
	 * or 2.
	 */
	public int value;
	
	// 動作
	public Vector actions = new Vector();
	
	/**
	 * 事件動作
	 */
	private abstract static class EventAction
	{
		/**
		 * Called by EventScript.apply once for each target player, in the order the actions were
		 * read.
		 */
		public abstract void apply(Rabbit rabbit);
	}
	
	public EventScript(DataInputStream input)
	{
		this.load(input);
	}
	/**
	 * 讀取事件劇本
	 */
	private void load(DataInputStream input)
	{
		try
		{
			// Stream layout: kind byte, mode byte, four-byte value, action-count byte, then each
			// action's type byte followed by that action's own fields.
			this.kind = input.readByte();
			this.mode = input.readByte();
			this.value = input.readInt();
			// The count is a signed byte, so at most 127 actions are read and a negative count
			// reads none.
			byte actionLength = input.readByte();
			for (int i=0; i<actionLength; i++)
			{
				// A type byte with no matching case adds no action.
				switch (input.readByte())
				{
					case 0: // 移動
					{
						actions.addElement(new EventAction()
						{
							byte kind, tileX, tileY;
							
							{
								// The instance initializer reads from the enclosing input while
								// the object is built, so this action's bytes are consumed before
								// the outer loop reads the next type byte.
								this.load(input);
							}
							private void load(DataInputStream input)
							{
								try
								{
									this.kind = input.readByte();
									this.tileX = input.readByte();
									this.tileY = input.readByte();
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
								}
							}
							public final void apply(Rabbit rabbit)
							{
								if (this.kind == 0) // normal
								{
									// 清理戰場
									BoardScreen.instance.map.clearFlags();
									// Flags and the shared path stack are both emptied so the cost
									// spread below starts from a blank board.
									Rabbit.pathStack.removeAllElements();
									
									// 路況掃描
									rabbit.spreadCost((short) (BoardScreen.instance.map.cells.length * 2), (byte) 3, rabbit.tileX, rabbit.tileY);
									
									// 確認可到達
									if (BoardScreen.instance.map.cellFlags[this.tileY][this.tileX][4] > 0)
									{
										rabbit.moveTo(this.tileX, this.tileY);
									}
									// 不可到達
									else
									{
										rabbit.setTilePos(this.tileX, this.tileY);
										BoardScreen.instance.panCameraTo(this.tileX, this.tileY);
									}
									
									// 清理戰場
									BoardScreen.instance.map.clearFlags();
								}
								else if (this.kind == 1) // 瞬移
								{
									rabbit.setTilePos(this.tileX, this.tileY);
									BoardScreen.instance.panCameraTo(this.tileX, this.tileY);
								}
								else if (this.kind == 2) // 救護車
								{
									// Kinds 2 and 3 differ only in the 3x1 sprite sheet passed to
									// playMove; any other kind does nothing.
									UiPainter.playMove(rabbit, GameUtil.loadSprite("/images/system/ambulance.png", 3, 1), this.tileX, this.tileY);
								}
								else if (this.kind == 3) // 警車
								{
									UiPainter.playMove(rabbit, GameUtil.loadSprite("/images/system/police_wagon.png", 3, 1), this.tileX, this.tileY);
								}
								
							}
						});
						break;
					}
					case 1: // 方向
					{
						actions.addElement(new EventAction()
						{
							byte direction;
							{
								this.load(input);
							}
							private void load(DataInputStream input)
							{
								try
								{
									this.direction = input.readByte();
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
								}
							}
							@Override
							public final void apply(Rabbit rabbit)
							{
								// Direction 4 turns the rabbit around by swapping facing 0 with 1
								// and 2 with 3; any other facing value is left as it is.
								if (this.direction != 4) //非轉
								{
									rabbit.setFacing(this.direction);
								}
								else // 轉
								{
									switch (rabbit.facing)
									{
										case 0:
										{
											rabbit.setFacing((byte) 1);
											break;
										}
										case 1:
										{
											rabbit.setFacing((byte) 0);
											break;
										}
										case 2:
										{
											rabbit.setFacing((byte) 3);
											break;
										}
										case 3:
										{
											rabbit.setFacing((byte) 2);
											break;
										}
									}
								}
								// 動畫時間
								GameUtil.sleep(500);
							}
						});
						break;
					}
					case 2: // 資產
					{
						actions.addElement(new EventAction()
						{
							byte kind, mode;
							int amount;
							boolean show;
							
							{
								this.load(input);
							}
							private void load(DataInputStream input)
							{
								try
								{
									this.kind = input.readByte();
									this.mode = input.readByte();
									this.amount = input.readInt();
									this.show = input.readBoolean();
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
								}
							}
							@Override
							public final void apply(Rabbit rabbit)
							{
								StringBuffer messages = new StringBuffer();
								// The 'n' and '$' characters are passed into showFormatted
								// together with the name and amount, so their order in the buffer
								// must match what showFormatted expects.
								messages.append('n');
								messages.append("資產");
								
								// 乘除得到的資產-玩家數
								int amount = this.amount;
								// Mode 1 multiplies by the number of other players; for example,
								// 100 with 4 players gives 300, and with a single player the
								// amount becomes 0.
								if (this.mode == 1)
								{
									amount = amount * (BoardScreen.instance.players.size() - 1);
								}
								
								// 設定、增加、減少金額
								switch (this.kind)
								{
									case 0: // set
									{
										messages.append("設定");
										rabbit.gold = amount;
										break;
									}
									case 1: // plus
									{
										messages.append("增加");
										rabbit.gold += amount;
										break;
									}
									case 2: // minus
									{
										messages.append("減少");
										rabbit.gold -= amount;
										break;
									}
								}
								
								// 單位
								messages.append('$');
								messages.append("萬元");
								
								// 顯示訊息?
								if (this.show)
								{
									BoardScreen.instance.panCameraTo(rabbit.tileX, rabbit.tileY);
									Sprite imageEffect = null;
									// The camera pan happens first, and waitFrame runs before any
									// effect frames are drawn.
									BoardScreen.instance.waitFrame();
									switch (this.kind)
									{
										case 1: // plus
										{
											imageEffect = GameUtil.loadSprite("/images/system/getmoney.png", 9, 1);
											// The effect is centred horizontally on the rabbit and
											// sits just above it; for example, a 48-wide effect
											// over a 16-wide sprite starts 16 pixels left of the
											// sprite.
											new MapEffect(imageEffect, 1).drawRepeated(
												1,
												rabbit.sprite.getX() - (imageEffect.getWidth() - rabbit.sprite.getWidth()) / 2,
												rabbit.sprite.getY() - imageEffect.getHeight());
											break;
										}
										case 2: // minus
										{
											imageEffect = GameUtil.loadSprite("/images/system/losemoney.png", 17, 1);
											// Unlike the gain effect, this one is centred on the
											// sprite on both axes.
											imageEffect.setPosition(
												rabbit.sprite.getX() - (imageEffect.getWidth() - rabbit.sprite.getWidth()) / 2,
												rabbit.sprite.getY() - (imageEffect.getHeight() - rabbit.sprite.getHeight()) / 2);
											// Each frame redraws the board, paints the effect and
											// flushes; frames hold for 30 ms, and the last frame
											// holds for 150 ms.
											for (int i=0; i<imageEffect.getFrameSequenceLength(); i++)
											{
												BoardScreen.instance.renderFrame();
												imageEffect.paint(MainCanvas.graphics);
												BoardScreen.instance.flush();
												GameUtil.sleep(i == imageEffect.getFrameSequenceLength() - 1 ? 150 : 30);
												imageEffect.nextFrame();
											}
											break;
										}
									}
									// The amount shown is the scaled value, not the raw value from
									// the stream.
									BoardScreen.instance.messageBox.showFormatted(
										rabbit.name,
										null,
										String.valueOf(amount),
										messages.toString(),
										"face01.png");
								}
							}
						});
						break;
					}
					case 3: // 前進
					{
						actions.addElement(new EventAction()
						{
							byte kind, value;
							
							{
								this.load(input);
							}
							private void load(DataInputStream input)
							{
								try
								{
									this.kind = input.readByte();
									this.value = input.readByte();
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
								}
							}
							@Override
							public final void apply(Rabbit rabbit)
							{
								// Both kinds walk value steps; kind 1 passes true as the second
								// argument, and any other kind does nothing.
								if (this.kind == 0) // normal
								{
									rabbit.walk(this.value, false);
								}
								else if (this.kind == 1) // dice
								{
									rabbit.walk(this.value, true);
								}
							}
						});
						break;
					}
					case 4: // 強制拍賣
					{
						// This string is only a marker; EventScript.apply matches it with equals
						// against the same literal, so the two literals must stay identical.
						actions.addElement("\u5f37\u5236\u62cd\u8ce3");
						break;
					}
					case 5: // 閃爍
					{
						actions.addElement("\u9583\u792b");
						break;
					}
					case 6: // 移動焦點
					{
						actions.addElement("\u79fb\u52d5\u7126\u9ede");
						break;
					}
					case 7:
					{
						// ObjectEvent reads its own fields from the same stream.
						actions.addElement(new ObjectEvent(input));
						break;
					}
					case 8:
					{
						actions.addElement(new EventAction()
						{
							byte level, cooldownDelta;
							
							{
								this.load(input);
							}
							private void load(DataInputStream input)
							{
								try
								{
									this.level = input.readByte();
									this.cooldownDelta = input.readByte();
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
								}
							}
							@Override
							public final void apply(Rabbit rabbit)
							{
								// The level is overwritten, while the cooldown is shifted by the
								// signed delta.
								rabbit.level = this.level;
								rabbit.cooldown += this.cooldownDelta;
							}
						});
						break;
					}
					case 9:
					{
						actions.addElement(new EventAction()
						{
							byte direction, mode, limit;
							int value;

							{
								this.load(input);
							}
							private void load(DataInputStream input)
							{
								try
								{
									// The read order (direction, int value, mode, limit) differs
									// from the field declaration order and must follow the stream.
									this.direction = input.readByte();
									this.value = input.readInt();
									this.mode = input.readByte();
									this.limit = input.readByte();
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
								}
							}
							@Override
							public final void apply(Rabbit rabbit)
							{
								Vector targets = new Vector();

								// Mode 0 uses the rabbit's entries vector itself, mode 1 a random
								// subset of at most limit entries, and mode 2 a per-entry chance;
								// any other mode affects nothing.
								switch (this.mode)
								{
									case 0:
									{
										targets = rabbit.entries;
										break;
									}
									case 1:
									{
										for (int m=0; m<rabbit.entries.size(); m++)
										{
											targets.addElement(rabbit.entries.elementAt(m));
										}
										if (targets.size() > 0)
										{
											// Random entries are removed until at most limit
											// remain; for example, 5 entries with limit 2 lose 3,
											// and a limit of 0 or below removes all of them.
											while (targets.size() > this.limit)
											{
												targets.removeElementAt(GameUtil.random(targets.size()));
											}
										}
										break;
									}
									case 2:
									{
										for (int m=0; m<rabbit.entries.size(); m++)
										{
											// Each entry is kept when GameUtil.random(100) falls
											// below limit, so limit acts as a percentage.
											if (GameUtil.random(100) < this.limit)
											{
												targets.addElement(rabbit.entries.elementAt(m));
											}
										}
										break;
									}
								}

								for (int m=0; m<targets.size(); m++)
								{
									Property property = (Property) targets.elementAt(m);

									// Direction 0 raises the value, and any other direction lowers
									// it by the same amount.
									if (this.direction == 0)
									{
										property.increaseValue(this.value);
									}
									else
									{
										property.decreaseValue(this.value);
									}
								}

							}
						});
						break;
					}
					case 10:
					{
						actions.addElement(new EventAction()
						{
							byte direction, amount, mode, limit;

							{
								this.load(input);
							}
							private void load(DataInputStream input)
							{
								try
								{
									this.direction = input.readByte();
									// Here amount is a single byte, while the value in case 9 is a
									// four-byte int.
									this.amount = input.readByte();
									this.mode = input.readByte();
									this.limit = input.readByte();
								}
								catch (IOException ex)
								{
									ex.printStackTrace();
								}
							}
							@Override
							public final void apply(Rabbit rabbit)
							{
								Vector targets = new Vector();

								// Target selection is identical to case 9; only the per-property
								// effect differs.
								switch (this.mode)
								{
									case 0:
									{
										targets = rabbit.entries;
										break;
									}
									case 1:
									{
										for (int m=0; m<rabbit.entries.size(); m++)
										{
											targets.addElement(rabbit.entries.elementAt(m));
										}
										if (targets.size() > 0)
										{
											while (targets.size() > this.limit)
											{
												targets.removeElementAt(GameUtil.random(targets.size()));
											}
										}
										break;
									}
									case 2:
									{
										for (int m=0; m<rabbit.entries.size(); m++)
										{
											if (GameUtil.random(100) < this.limit)
											{
												targets.addElement(rabbit.entries.elementAt(m));
											}
										}
										break;
									}
								}

								for (int m=0; m<targets.size(); m++)
								{
									Property property = (Property) targets.elementAt(m);

									if (this.direction == 0)
									{
										// Direction 0 raises the level, and any other direction
										// reduces it.
										property.raiseLevel(this.amount);
									}
									else
									{
										property.reduceLevel(this.amount);
									}
								}

							}
						});
						break;
					}
				}
			}
		}
		catch (IOException ex)
		{
			// On a read failure, the header fields and the actions read so far are kept.
			ex.printStackTrace();
		}
	}
	
	
	
	/**
	 * 讓板塊產生事件
	 */
	public final void apply()
	{
		// For target kinds 0, 1, 2 and 5 every element is cast to Rabbit; with kind 1 that element
		// is the owner that findOwner gives.
		Vector elements = this.getTargets();
		
		// 對所有目標
		for (int i=0; i<elements.size(); i++)
		{
			// Kinds 3 and 4 also yield elements taken from players; an unknown kind yields an
			// empty vector, so nothing runs.
			Rabbit rabbit = (Rabbit) elements.elementAt(i);
			
			// 執行每一個動作
			for (int j=0; j<this.actions.size(); j++)
			{
				// Every action runs on one rabbit before the next rabbit starts, and each is
				// dispatched by its runtime type.
				if (this.actions.elementAt(j) instanceof EventAction)
				{
					((EventAction) this.actions.elementAt(j)).apply(rabbit);
				}
				else if (this.actions.elementAt(j) instanceof ObjectEvent)
				{
					((ObjectEvent) this.actions.elementAt(j)).displayAt(rabbit.sprite);
				}
				else if (this.actions.elementAt(j) instanceof String)
				{
					// Each comparison uses the same literal that load stores for cases 4, 5 and 6.
					if (this.actions.elementAt(j).equals("\u5f37\u5236\u62cd\u8ce3"))
					{
						BoardScreen.instance.sellLandOf(rabbit);
					}
					else if (this.actions.elementAt(j).equals("\u9583\u792b"))
					{
						BoardScreen.instance.map.flashCell(rabbit.tileX, rabbit.tileY);
					}
					else if (this.actions.elementAt(j).equals("\u79fb\u52d5\u7126\u9ede"))
					{
						BoardScreen.instance.panCameraTo(rabbit.tileX, rabbit.tileY);
					}
				}
			}
		}
	}
	/**
	 * Builds the list of affected players from kind; for kind 2, the returned vector is the
	 * players vector itself.
	 */
	private Vector getTargets()
	{
		Vector targets = new Vector();
		switch (this.kind)
		{
			case 0: // 目前玩家
			{
				targets.addElement(BoardScreen.instance.currentPlayer());
				break;
			}
			case 1:
			{
				Rabbit current = BoardScreen.instance.currentPlayer();
				// Kind 1 targets the owner of the next property after the current player's cell,
				// or nothing if there is none or no one owns it.
				Property property = BoardScreen.instance.map.getCell(current.tileX, current.tileY).nextProperty;
				// findOwner is called twice: once to test it and once to add the result.
				if (property != null && property.findOwner() != null)
				{
					targets.addElement(property.findOwner());
				}
				break;
			}
			case 2: // 所有玩家
			{
				targets = BoardScreen.instance.players;
				break;
			}
			case 3:
			{
				this.collectByA(targets);
				break;
			}
			case 4:
			{
				this.collectByB(targets);
				break;
			}
			case 5: // 其他玩家
			{
				for (int i=0; i<BoardScreen.instance.players.size(); i++)
				{
					Rabbit rabbit = (Rabbit) BoardScreen.instance.players.elementAt(i);
					if (BoardScreen.instance.currentPlayer() != rabbit)
					{
						targets.addElement(rabbit);
					}
				}
				break;
			}
		}
		return targets;
	}


	/**
	 * Modes 3 and 4 keep every player tied for the highest or lowest item count; modes 0 to 2
	 * compare each count with value; any other mode selects no one.
	 */
	private void collectByA(Vector targets)
	{
		if (this.mode == 3) // 最多
		{
			for (int i=0; i<BoardScreen.instance.players.size(); i++)
			{
				targets.addElement(BoardScreen.instance.players.elementAt(i));
			}
			sortByA(targets);
			// After the descending sort the first element holds the maximum; firstElement throws
			// NoSuchElementException when there are no players.
			int maxAmount = ((Rabbit) targets.firstElement()).getItemCount();
			// The loop walks backwards so that removing an element does not shift indexes that are
			// still to be visited; for example, counts 2, 5, 5 sort to 5, 5, 2 and both 5s remain.
			for (int i=targets.size()-1; i>=0; i--)
			{
				Rabbit rabbit = (Rabbit) targets.elementAt(i);
				if (rabbit.getItemCount() != maxAmount)
				{
					targets.removeElementAt(i);
				}
			}
		}
		else if (this.mode == 4) // 最少
		{
			for (int i=0; i<BoardScreen.instance.players.size(); i++)
			{
				targets.addElement(BoardScreen.instance.players.elementAt(i));
			}
			sortByA(targets);
			// The last element holds the minimum after the descending sort, so every player tied
			// for the fewest is kept.
			int minAmount = ((Rabbit) targets.lastElement()).getItemCount();
			for (int i=targets.size()-1; i>=0; i--)
			{
				Rabbit rabbit = (Rabbit) targets.elementAt(i);
				if (rabbit.getItemCount() != minAmount)
				{
					targets.removeElementAt(i);
				}
			}
		}
		else
		{
			for (int i=0; i<BoardScreen.instance.players.size(); i++)
			{
				Rabbit rabbit = (Rabbit) BoardScreen.instance.players.elementAt(i);
				int amount = rabbit.getItemCount();
				switch (this.mode)
				{
					// Mode 0 keeps counts above value, mode 1 counts below it, and mode 2 counts
					// equal to it.
					case 0:
					{
						if (amount > this.value) targets.addElement(rabbit);
						break;
					}
					case 1:
					{
						if (amount < this.value) targets.addElement(rabbit);
						break;
					}
					case 2:
					{
						if (amount == this.value) targets.addElement(rabbit);
						break;
					}
				}
			}
		}
	}
	/**
	 * Bubble sort into descending item count; it stops after a pass with no swaps, and the name
	 * previousRabbit refers to the element at j+1.
	 */
	private static void sortByA(Vector vector){
		boolean sorted = true;

		for (int i=0; i < vector.size()-1 && sorted == true; i++)
		{
			sorted = false;
			for (int j=0; j < vector.size()-i-1; j++)
			{
				Rabbit rabbit = (Rabbit) vector.elementAt(j);
				Rabbit previousRabbit = (Rabbit) vector.elementAt(j+1);

				// The strict comparison never swaps equal counts, so tied players keep their
				// order; for example, [2,5,3] becomes [5,3,2] after one pass.
				if (rabbit.getItemCount() < previousRabbit.getItemCount())
				{
					vector.setElementAt(rabbit, j+1);
					vector.setElementAt(previousRabbit, j);
					sorted = true;
				}
			}
		}
	}

	/**
	 * Same selection rules as collectByA, using countBuilt instead of item count.
	 */
	private void collectByB(Vector targets)
	{
		if (this.mode == 3) // 最多
		{
			for (int i=0; i<BoardScreen.instance.players.size(); i++)
			{
				targets.addElement(BoardScreen.instance.players.elementAt(i));
			}
			sortByB(targets);
			// firstElement holds the highest built count after sortByB and throws
			// NoSuchElementException when there are no players.
			int maxAmount = ((Rabbit) targets.firstElement()).countBuilt();
			for (int i=targets.size()-1; i>=0; i--)
			{
				Rabbit rabbit = (Rabbit) targets.elementAt(i);
				if (rabbit.countBuilt() != maxAmount)
				{
					targets.removeElementAt(i);
				}
			}
		}
		else if (this.mode == 4) // 最少
		{
			for (int i=0; i<BoardScreen.instance.players.size(); i++)
			{
				targets.addElement(BoardScreen.instance.players.elementAt(i));
			}
			sortByB(targets);
			// lastElement holds the lowest built count, so every player tied at that count is
			// kept.
			int minAmount = ((Rabbit) targets.lastElement()).countBuilt();
			for (int i=targets.size()-1; i>=0; i--)
			{
				Rabbit rabbit = (Rabbit) targets.elementAt(i);
				if (rabbit.countBuilt() != minAmount)
				{
					targets.removeElementAt(i);
				}
			}
		}
		else
		{
			for (int i=0; i<BoardScreen.instance.players.size(); i++)
			{
				Rabbit rabbit = (Rabbit) BoardScreen.instance.players.elementAt(i);
				int amount = rabbit.countBuilt();
				switch (this.mode)
				{
					case 0:
					{
						if (amount > this.value) targets.addElement(rabbit);
						break;
					}
					case 1:
					{
						if (amount < this.value) targets.addElement(rabbit);
						break;
					}
					case 2:
					{
						if (amount == this.value) targets.addElement(rabbit);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Same as sortByA but by countBuilt.
	 */
	private static void sortByB(Vector vector){
		boolean sorted = true;

		// The sorted flag ends the passes early once a full pass makes no swap.
		for (int i=0; i < vector.size()-1 && sorted == true; i++)
		{
			sorted = false;
			for (int j=0; j < vector.size()-i-1; j++)
			{
				Rabbit rabbit = (Rabbit) vector.elementAt(j);
				Rabbit previousRabbit = (Rabbit) vector.elementAt(j+1);

				// Equal built counts are never swapped, which keeps tied players in their original
				// order.
				if (rabbit.countBuilt() < previousRabbit.countBuilt())
				{
					vector.setElementAt(rabbit, j+1);
					vector.setElementAt(previousRabbit, j);
					sorted = true;
				}
			}
		}
	}


}
