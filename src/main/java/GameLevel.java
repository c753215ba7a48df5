/*
 * Holds and runs one level. loadLevel reads tiles, players, enemy areas, doors, fixed points and
 * objects from the /level.bin resource and pads the map with a 5-cell border. update advances
 * time, dialogs, cursors, enemies and the object state machine, and onInput routes keys to the
 * active cursor or to the door dialog. paint draws the map through a wrap-around tile buffer and
 * then the sprites, taken from an event queue of (type, ref, row) entries kept sorted by row; each
 * ref is an index into players, objects, points or doors, or packed area and actor numbers, so
 * those indices must stay stable. update and paint return at once until startLevel has built the
 * tile buffer, and the public update, paint, paintMessage, onInput and startLevel are synchronized
 * on the instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level state: map tiles, players, enemies, objects, doors, targets and the
 * row-sorted event queue used for painting.
 */
public class GameLevel
{
	/**
	 * TILE_GOAL and TILE_WALL_A both evaluate to 4, so these two names cannot be told apart by
	 * value.
	 */
	public static final int	TILE_WALL_A	= 4;
	public static final int	TILE_WALL_B	= 8;
	public static final int	TILE_FLOOR	= 0;
	public static final int	TILE_DOOR	= TILE_FLOOR + 1;
	public static final int	TILE_SPAWN	= TILE_FLOOR + 2;
	public static final int	TILE_KEY	= TILE_FLOOR + 3;
	public static final int	TILE_GOAL	= TILE_FLOOR + 4;
	public static final int	TILE_TRAP	= TILE_FLOOR + 5;
	public static final int	TILE_BOX	= TILE_FLOOR + 6;
	public static final int	TILE_ROCK	= TILE_WALL_A + 6;
	public static final int	TILE_WATER	= TILE_WALL_A + 7;
	public static final int	TILE_ICE	= TILE_WALL_B + 4;
	public static final int	TILE_BRIDGE	= TILE_WALL_B + 5;
	/**
	 * Evaluates to 14, the event type that queueEvent, removeEvent and paintEvents use for doors,
	 * with the door index as ref.
	 */
	public static final int	TILE_PORTAL	= TILE_WALL_B + 6;
	public static final int	TILE_SWITCH	= TILE_WALL_B + 7;
	/**
	 * Evaluates to 16, the goal event type; loadLevel queues it once with the goal row and
	 * paintEvents routes it to paintGoal.
	 */
	public static final int	TILE_EXIT	= TILE_WALL_B + 8;
	public static final int	TILE_TELEPORT	= TILE_WALL_B + 9;

	// VARIABLES
	/** Reference to the game screen */
	private GameScreen	listener;

	/** Maze tiles data */
	private byte[]			tiles;
	/**
	 * Both include the 5-cell border loadLevel adds on every side, so a map stored as 20 by 30
	 * becomes 30 by 40; tiles is indexed as col + row * mapWidth.
	 */
	private int				mapWidth, mapHeight;
	/** Viewport coordinates in pixels */
	private int				viewX = 0, viewY = 0;

	/** Tile coordinates for the cached placement of tiles */
	private int				cacheCol, cacheRow;
	/** Cached background image with tiles placed in it */
	private Image[]			tileBuffer;
	/** Graphics of the cached background */
	private Graphics		bufferGraphics;

	/** Tile images indexed by tile id */
	private Image[]			tileImages;

	/**
	 * Sprite sheets: each draw sets a clip rectangle and shifts the image left to pick a frame,
	 * e.g. overlayImage frames at 25, 50 and 65 px.
	 */
	private Image			iconImage, overlayImage, crystalImage;

	/** References to enemy images */
	private Image[]			enemyImages;

	/** Objects, 6 ints each: type, x, y, direction, enemy index, timer */
	private int[]			objects;
	/** Fixed target points (col, row) read from the level */
	private int[]			fixedPoints;
	/** Target points (col, row) marked by the player */
	private int[]			targetPoints;
	/**
	 * Used pairs at the front of targetPoints; selectTarget may raise it to 6 while the oldest
	 * mark waits for removal, and update lowers it when that removal runs.
	 */
	private int				targetCount;
	/** Doors, 3 ints each: col, row, active flag */
	private int[]			doors;
	/** Per door: speaker and message index pairs */
	private int[][]			doorSequences;
	/** Events sorted by row, 3 ints each: type, ref, row */
	private int[]			eventQueue;

	/**
	 * Two cursors; activePlayer (0 or 1) picks the one that receives movement keys and that the
	 * viewport follows.
	 */
	private GridCursor[]	players;
	private int				activePlayer;
	/** Moving enemies */
	private Area[]	enemies;

	/** Goal position and the base tile of the map */
	private int				goalCol, goalRow, baseTile;
	/**
	 * Remaining time in milliseconds, read as seconds and multiplied by 1000 in loadLevel; update
	 * does not count it down during a dialog or after finishing.
	 */
	private int				timeLeft;

	/** Level number to be used in startLevel() */
	private int				level;

	/** Level currently played */
	private int				stage;

	/**
	 * Set by updateGoal while that player stands orthogonally next to the goal; paintGoal picks
	 * the crystal frame and sparkles from these flags.
	 */
	private boolean			player0AtGoal;
	private boolean			player1AtGoal;

	/**
	 * animTimer drives a step every 150 ms in which animFrame counts down from 19 to 0 and wraps;
	 * the 28/29 tile bands and the door bobbing both read animFrame.
	 */
	private int				animTimer, animFrame;
	/**
	 * blinkFrame cycles 0 to 7 every 100 ms, but only while a player is at the goal or the level
	 * is finished.
	 */
	private int				blinkTimer, blinkFrame;

	private MessageBox		messageBox;

	/**
	 * Names the point the pending removal refers to; the split between marked and fixed points is
	 * described in selectTarget.
	 */
	private int				selectedIndex;

	// Minimum time a door message stays before a key may continue
	private static final int	MIN_READ_TIME	= 500;
	/**
	 * dialogIndex is the door whose sequence is shown and dialogStep the current speaker/message
	 * pair in doorSequences; both stay -1 until the first openDoor.
	 */
	private int				dialogIndex		= -1, dialogStep = -1;
	private boolean			inDialog;
	/**
	 * Milliseconds since openDoor, counted by update only while inDialog; advanceDialog ignores
	 * keys until it reaches MIN_READ_TIME.
	 */
	private int				dialogTime;
	/**
	 * Short message from showMessage; update hides it after 1000 ms.
	 */
	private boolean			messageVisible;
	private int				messageTime;
	/**
	 * Set when the active player switches; paintEvents draws the highlight during the first 500 ms
	 * and again from 800 ms until update clears it at 1000 ms.
	 */
	private boolean			flashActive;
	private int				flashTime;

	/**
	 * While panning, onInput ignores keys and update calls panStep instead of centering the view;
	 * panStart is the view centered on the new active player and panDx/panDy the offset back to
	 * the old one.
	 */
	private boolean			panning;
	private int				panDx, panDy, panStartX, panStartY;
	/**
	 * Counts down to 0 in panStep; the view is panStart plus the offset scaled by panSteps/20, so
	 * it begins at the old player and ends at the new one.
	 */
	private int				panSteps;

	/**
	 * selectedCol/Row is a point just added and pendingCol/Row one about to be removed; -1 means
	 * none, and any column above 0 makes selectTarget return early.
	 */
	private int				selectedCol, selectedRow;
	private int				pendingCol, pendingRow;
	/**
	 * Milliseconds since the last selection; once it reaches 300, update clears the new-point
	 * highlight and carries out the pending removal.
	 */
	private int				selectTimer;
	/**
	 * Set by updateGoal once both players stand next to the goal; it stops input, the countdown
	 * and enemy updates, and starts finishTimer.
	 */
	private boolean			finished;

	/**
	 * Milliseconds since finished was set; paintEvents and paintGoal stage the end animation from
	 * it and update shows the results from 2500 ms on.
	 */
	private int				finishTimer;

	/**
	 * Milliseconds since startLevel; when it crosses 3000 ms, update starts the looped stage
	 * track.
	 */
	private int				bonusTimer;

	// CONSTRUCTORS
	public GameLevel( MenuCommandListener menuListener, GameScreen gameScreen,
			Image messageFrameImage, Image itemImage, Image crystalImage,
			Image itemOverlayImage, Image player0Image, Image player1Image,
			Image messageBackgroundImage, Image[] tileImages )
	{
		// update reports game over and results through this reference.
		listener = gameScreen;

		// Prepare images of tiles
		iconImage = itemImage;
		this.crystalImage = crystalImage;
		overlayImage = itemOverlayImage;
		this.tileImages = tileImages;

		// The first startLevel loads level 0 unless setLevel is called before it.
		setLevel( 0 );
		// Initial capacities: 10 objects, 5 fixed points, 6 marked points and 20 events. The
		// arrays hold zeros until clearAll in startLevel fills them with -1, the free marker;
		// addObject and queueEvent double theirs when full.
		objects = new int[ 10 * 6 ];
		fixedPoints = new int[ 5 * 2 ];
		targetPoints = new int[ 6 * 2 ];
		eventQueue = new int[ 20 * 3 ];

		players = new GridCursor[ 2 ];
		players[ 0 ] = new GridCursor( gameScreen, this, GridCursor.MODE_THROW, player0Image, iconImage, overlayImage );
		// The modes passed here are also the cursor ids that updateGoal() tests.
		players[ 1 ] = new GridCursor( gameScreen, this, GridCursor.MODE_MARK, player1Image, null, null );

		animTimer = 0;
		animFrame = 0;
		blinkFrame = 0;
		blinkTimer = 0;

		// Bubble settings
		Font messageFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
		// 162 px wide and 95 px high text area for the message box.
		final int MESSAGE_WIDTH = 180 - 18;
		final int MESSAGE_HEIGHT = 95;
		messageBox = new MessageBox( messageFont, MESSAGE_WIDTH, MESSAGE_HEIGHT, messageBackgroundImage, messageFrameImage );
	}

	/**
	 * Only selects what the next startLevel loads; the current map stays as it is.
	 */
	public void setLevel( int level )
	{
		this.level = level;
	} // setLevel()


	/**
	 * Level being played; this differs from level once loadLevel has stored the next-level number
	 * there.
	 */
	public int getStage()
	{
		return stage;
	} // getStage()


	/**
	 * Resets flags and cursors, clears the data arrays, reads the level from /level.bin, rebuilds
	 * the tile buffer and centers the view. Any exception during loading is printed, and the steps
	 * after the try still run.
	 */
	public synchronized void startLevel()
	{
		try
		{
			stage = level;
			// Tokens are a static count shared by both cursors, reset to 3 for every level.
			GridCursor.setTokens( 3 );
			messageVisible = false;
			inDialog = false;
			player0AtGoal = false;
			player1AtGoal = false;
			// Reset variables/data
			clearAll();

			// Collects garbage between dropping the old level's data in clearAll and allocating
			// the new data.
			System.gc();
			players[ 0 ].reset();
			players[ 1 ].reset();

			// -1 marks no selection and no pending removal.
			selectedCol = -1;
			selectedRow = -1;
			pendingCol = -1;
			pendingRow = -1;
			flashActive = false;
			panning = false;
			finished = false;
			finishTimer = 0;

			// Initialize map data
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/level.bin" ) );

			// loadLevel overwrites level with the next-level number from the level header, so
			// stage keeps the level actually loaded.
			loadLevel( in, level );

			in.close();

			// Cache data is no longer valid
			resetCache();

			System.gc();

			// Cached background
			tileBuffer = new Image[ 1 ];
			// 204 by 195 px is 12 cells of 17 px by 15 cells of 13 px, the wrap-around window that
			// paintMap and setTile draw into.
			tileBuffer[ 0 ] = Image.createImage( 204, 195 );
			bufferGraphics = tileBuffer[ 0 ].getGraphics();

			// Tile 25 is written at the start cell of every wanderer or hunter area; isBlocked
			// lets types 10, 11, 12, 15 and 17 pass tile 25, but not type 13.
			for ( int i = 0; i < enemies.length; ++i )
			{
				int col = enemies[ i ].getX();
				int row = enemies[ i ].getY();
				int enemyType = enemies[ i ].getType();

				if ( ( enemyType == MazeActor.TYPE_WANDERER ) || ( enemyType == MazeActor.TYPE_HUNTER ) )
				{
					setTile( col, row, ( byte ) 25 );
				} // if
			} // for
		} //try
		catch ( Exception exception )
		{
			// Errors are only printed; the viewport, the level-0 dialog and the music below still
			// run.
			exception.printStackTrace();
		} // catch

		// Runs after loading so the view starts on the position loadLevel gave the active player.
		players[ activePlayer ].centerViewport();

		// Level 0 opens the door record stored without a map position: loadLevel keeps negative
		// coordinates unshifted, so a door at -1,-1 matches here and its dialog starts at once.
		if ( stage == 0 )
			openDoor( -1, -1 );

		// bonusTimer restarts, so update switches to the stage music 3000 ms later.
		SoundPlayer.playTrack( 6 );
		bonusTimer = 0;
	} // startLevel()


	/** Read data from the input stream */
	private void loadLevel( DataInputStream in, int levelIndex )
			throws Exception
	{
		// Ignore the package header
		in.readByte();

		// Skip to the offset of the given level
		in.skip( levelIndex * 4 );
		// After skipping levelIndex 4-byte entries of the offset table, the next int is this
		// level's offset, counted from the byte after it. Example: levelIndex 2 skips 8 bytes,
		// reads the third entry and skips that many bytes.
		in.skip( in.readInt() );

		// TILES. Read map dimensions, a border of 5 tiles is added on each side.
		mapWidth = in.readShort() + 10;
		mapHeight = in.readShort() + 10;

		// The tile array is reused when the new map has the same area and reallocated otherwise;
		// the interior is read below and the border is filled by the header record.
		if ( ( tiles == null ) || ( tiles.length != mapWidth * mapHeight ) )
		{
			tiles = null;
			System.gc();
			tiles = new byte[ mapWidth * mapHeight ];
		} // if

		// Only the interior is stored in the file, row by row.
		for ( int row = 5; row < mapHeight - 5; ++row )
			for ( int col = 5; col < mapWidth - 5; ++col )
				tiles[ row * mapWidth + col ] = in.readByte();

		// Header bytes: enemy area count, door count, and two bytes that are read and not used.
		byte enemiesCount = in.readByte();

		byte doorsCount = in.readByte();
		in.readByte();
		in.readByte();

		// The arrays are sized from these counts, so the records below may hold no more enemy or
		// door entries than declared.
		enemies = new Area[ enemiesCount ];

		// Four slots indexed by the enemy type byte; clearAll sets the array to null, so images
		// are loaded again for every level.
		if ( enemyImages == null )
			enemyImages = new Image[ 4 ];

		doors = new int[ doorsCount * 3 ];
		doorSequences = new int[ doorsCount ][];

		// Running indices for enemy, door and fixed-point records, which also become their refs in
		// the event queue.
		int spriteIndex = 0;
		int doorIndex = 0, targetIndex = 0;

		/** Number of elements that will follow */
		short count = in.readShort();

		// Each record begins with a short that is read and ignored, then a type byte that selects
		// the layout below; an unknown type ends loading with an IllegalArgumentException, which
		// startLevel prints.
		for ( int componentId = 0; componentId < count; ++componentId )
		{
			in.readShort();

			byte objectType = in.readByte();

			switch ( objectType )
			{
			// Level header: time in seconds, base tile, both start cells, goal cell and next level
			// number. Cell coordinates in the file leave out the border, hence the +5.
			case 0:
				timeLeft = in.readShort() * 1000;

				baseTile = in.readByte();

				// Base tile byte 1 becomes 3 and 2 becomes 6, while any other value is used as it
				// is; setTile chooses among the variants base, base+1 and base+2.
				if ( baseTile == 1 )
					baseTile = 3;
				else if ( baseTile == 2 )
					baseTile = 6;

				// Fill the border with the base tile
				for ( int row = 0; row < mapHeight; ++row )
					for ( int col = 0; col < mapWidth; ++col )
						if ( ( row < 5 ) || ( row >= mapHeight - 5 ) || ( col < 5 ) || ( col >= mapWidth - 5 ) )
						{
							tiles[ row * mapWidth + col ] = ( byte ) baseTile;
						} // for, if
				// Start coordinates
				int col = in.readShort() + 5;
				int row = in.readShort() + 5;
				activePlayer = 0;
				players[ 0 ].setPosition( col, row );
				// Players are queued as type 10 events with their index as ref, so paintEvents
				// draws them in row order with the other sprites.
				queueEvent( 10, 0, row );

				col = in.readShort() + 5;
				row = in.readShort() + 5;
				players[ 1 ].setPosition( col, row );
				queueEvent( 10, 1, row );

				// Goal coordinates and the next level
				goalCol = in.readShort() + 5;
				goalRow = in.readShort() + 5;
				// The goal cell is also blocked for every interaction type in isBlocked.
				queueEvent( TILE_EXIT, 0, goalRow );

				// level now holds the next level for the following startLevel; stage keeps the
				// current one.
				level = in.readByte();
				break;

			// Enemy area record: start cell, type byte, actor count, a second cell, two movement
			// ranges and a stay time in seconds converted to milliseconds, all passed to the Area
			// constructor.
			case 1:
				col = in.readShort() + 5;
				row = in.readShort() + 5;
				byte enemyType = in.readByte();
				byte actorCount = in.readByte();
				int towardX = in.readShort() + 5;
				int towardY = in.readShort() + 5;

				short moveRangeX = in.readShort();
				short moveRangeY = in.readShort();
				int stayTime = in.readByte() * 1000;

				// Each type's image is loaded once per level. Bytes 1 to 3 map to chaser,
				// patroller and hunter; 0 keeps TYPE_WANDERER.
				if ( enemyImages[ enemyType ] == null )
					enemyImages[ enemyType ] = Image.createImage( "/enemy" + enemyType + ".png" );
				int	type = MazeActor.TYPE_WANDERER;
				switch ( enemyType )
				{
					case 1:
						type = MazeActor.TYPE_CHASER;
						break;
					case 2:
						type = MazeActor.TYPE_PATROLLER;
						break;
					case 3:
						type = MazeActor.TYPE_HUNTER;
						break;
					default:
						break;
				}

				// spriteIndex is the area's position in enemies, the same index moveObjects later
				// stores as an object's enemy index.
				enemies[ spriteIndex ] = new Area( this, spriteIndex, col, row, type, actorCount, towardX,
						towardY, moveRangeX, moveRangeY, stayTime, enemyImages[enemyType] );
				++spriteIndex;
				break;

			case 2:
				// Door coordinates
				int x = in.readShort();
				int y = in.readShort();
				// Negative coordinates are kept unshifted, giving a door with no map cell that
				// openDoor can still match, as startLevel does for level 0 with -1,-1.
				if ( x >= 0 )
					x += 5;
				if ( y >= 0 )
					y += 5;

				doors[ doorIndex * 3 + 0 ] = x;
				doors[ doorIndex * 3 + 1 ] = y;
				// Active state
				doors[ doorIndex * 3 + 2 ] = 1;
				// Number of messages about this door
				byte sequenceLength = in.readByte();

				// Each step stores a speaker, later passed to MessageBox.setStyle, and a message
				// index into GameMIDlet's extra strings.
				doorSequences[ doorIndex ] = new int[ sequenceLength * 2 ];
				for ( int step = 0; step < sequenceLength; ++step )
				{
					byte speaker = in.readByte();
					short messageIndex = in.readShort();

					doorSequences[ doorIndex ][ step * 2 ] = speaker;
					doorSequences[ doorIndex ][ step * 2 + 1 ] = messageIndex;
				} // for step

				// The door event's ref is its index in doors; advanceDialog removes the event when
				// the sequence ends.
				queueEvent( TILE_PORTAL, doorIndex, y );

				++doorIndex;

				break;

			case 3:
				x = in.readShort() + 5;
				y = in.readShort() + 5;
				// fixedPoints holds 5 pairs, so a sixth record of this type overflows the array.
				fixedPoints[ targetIndex * 2 + 0 ] = x;
				fixedPoints[ targetIndex * 2 + 1 ] = y;

				// Fixed points use ref 6 + index, the convention selectTarget, paintTarget and
				// update share for them.
				queueEvent( 13, 6 + targetIndex, y );

				++targetIndex;

				break;

			case 4:
				// Objects store pixel positions, cell times 17 across and 13 down. This one starts
				// as type 0 with direction -1 and enemy index -1, so it is tied to no area.
				x = ( in.readShort() + 5 ) * 17;
				y = ( in.readShort() + 5 ) * 13;

				addObject( 0, x, y, -1, -1 );
				break;

			default:
				throw new IllegalArgumentException( "objectType == " + objectType + " not supported" );
			} // switch
		} // for
		// paintObject draws object types 2 to 5 from enemyImages[0], so that image is loaded even
		// when no area uses type 0.
		if ( enemyImages[ 0 ] == null )
			enemyImages[ 0 ] = Image.createImage( "/enemy0.png" );
	} // loadLevel()


	/**
	 * -1 fails paintMap's incremental test, forcing a full buffer redraw on the next paint.
	 */
	private void resetCache()
	{
		cacheCol = -1;
		cacheRow = -1;
	} // resetCache()


	// Release large data references
	public void clearTiles()
	{
		// Drops the map array; getTile, setTile and paintMap need startLevel to load a map again
		// before they run.
		tiles = null;
	}

	public int	getViewX()
	{
		return viewX;
	}

	public int	getViewY()
	{
		return viewY;
	}

	/**
	 * No clamping to the map; panStep sets the view through this on every pan step.
	 */
	public void setView( int x, int y )
	{
		viewX = x;
		viewY = y;
	}

	public int	getMapWidth()
	{
		return mapWidth;
	}

	public int	getMapHeight()
	{
		return mapHeight;
	}

	public GridCursor[] getPlayers()
	{
		return players;
	}

	public int	getActivePlayer()
	{
		return activePlayer;
	}


	public Area[]	getEnemies()
	{
		return enemies;
	}

	/** Returns the tile at the given position, -1 outside the map */
	public byte		getTile( int col, int row )
	{
		// The bounds cover the whole map including the border; callers treat any negative result
		// as outside.
		if ( ( col < 0 ) || ( col >= mapWidth ) || ( row < 0 ) || ( row >= mapHeight ) )
			return -1;

		return tiles[ col + row * mapWidth ];
	} // getTile( col, row )


	/** Changes one map tile, adjusts the base tile variant to the neighbourhood and updates the cache */
	public void		setTile( int col, int row, byte tile )
	{
		// Base tile variants depend on the tiles above and to the left
		if ( tile == baseTile )
		{
			// Worked example with base tile 3: writing 3 below a tile in 9..35 gives 4, and if the
			// tile to the left is also in 9..35 the next check makes it 5. A tile in that range
			// only to the left leaves 3, because the left check applies only to base+1.
			byte above = getTile( col, row - 1 );
			if ( ( above >= 9 ) && ( above <= 35 ) )
				tile = ( byte ) ( baseTile + 1 );
		} // if

		if ( tile == baseTile + 1 )
		{
			byte left = getTile( col - 1, row );
			if ( ( left >= 9 ) && ( left <= 35 ) )
				tile = ( byte ) ( baseTile + 2 );
		} // if

		// The stored value is the adjusted one, so a caller writing baseTile may read back base+1
		// or base+2. The buffer position col % 12, row % 15 matches the wrap-around layout
		// paintMap uses.
		tiles[ col + row * mapWidth ] = tile;

		// Redraw in the cached background if visible there
		if ( col >= cacheCol )
			if ( col < cacheCol + 12 )
				if ( row >= cacheRow )
					if ( row < cacheRow + 15 )
						bufferGraphics.drawImage( tileImages[ tile ], ( col % 12 ) * 17, ( row % 15 ) * 13, Graphics.LEFT | Graphics.TOP );

		// Pass the change on to the right and lower neighbours
		if ( ( tile != 9 ) && ( tile != 31 ) )
		{
			// Recursion runs only to the right and downward, so it ends at the map edge where
			// getTile returns -1. A base variant written here demotes neighbours: a right base+2
			// becomes base+1, and a lower base+1 or base+2 becomes base, each checked again by the
			// recursive call.
			if ( ( tile == baseTile ) || ( tile == baseTile + 1 ) || ( tile == baseTile + 2 ) )
			{
				if ( getTile( col + 1, row ) == baseTile + 2 )
					setTile( col + 1, row, ( byte ) ( baseTile + 1 ) );

				byte below = getTile( col, row + 1 );
				if ( ( below == baseTile + 1 ) || ( below == baseTile + 2 ) )
					setTile( col, row + 1, ( byte ) ( baseTile ) );
			} // if
		} // if
		else
		{
			// Tiles 9 and 31 promote neighbours: a right base+1 becomes base+2 and a lower base
			// becomes base+1. Any other value that is not a base variant leaves the neighbours
			// unchanged.
			if ( getTile( col + 1, row ) == baseTile + 1 )
				setTile( col + 1, row, ( byte ) ( baseTile + 2 ) );

			if ( getTile( col, row + 1 ) == baseTile )
				setTile( col, row + 1, ( byte ) ( baseTile + 1 ) );
		} // else
	}//setTile()

	public int		getTimeLeft()
	{
		return timeLeft;
	}

	/**
	 * Milliseconds, like the value loadLevel sets.
	 */
	public void setTimeLeft( int timeLeft )
	{
		this.timeLeft = timeLeft;
	} // setTimeLeft()


	/**
	 * Returns the field itself, so callers see later changes; unused pairs hold -1.
	 */
	public int[]	getTargets()
	{
		return targetPoints;
	}

	public boolean	isInDialog()
	{
		return inDialog;
	}

	/** Replaces the tile at the given position with the base tile */
	public void placeBaseTile( int col, int row )
	{
		// Passing baseTile lets setTile choose the variant and update the neighbours, so the cell
		// may end up as base+1 or base+2.
		setTile( col, row, ( byte ) baseTile );
	}

	/** Determine if the specified position is blocked for the given interaction type */
	public boolean isBlocked( int interactionType, int col, int row )
	{
		// Returns true at the first matching check, in this order: tile rules per interaction
		// type, the goal cell, objects, target points, active doors, then enemy actors and player
		// cursors. Besides answering, types 10 and 11 can spend a cursor token when they run into
		// an actor or a cursor.
		byte tile = getTile( col, row );

		// No movement outside the map
		if ( tile < 0 )
			return true;

		// Allowed tiles per type: 10 passes 9 to 11, 25 to 29 and 31; 11 and 15 pass 9, 25 to 29
		// and 31; 12 is stopped only by 12 to 22; 13 passes 9 to 11 and 31; 17 passes everything
		// up to 11, 25 to 29 and 31. Other types skip the tile test.
		switch ( interactionType )
		{
		case 10:
			if ( ( tile >= 9 && tile <= 11 ) || ( tile >= 25 && tile <= 29 ) || ( tile == 31 ) )
				break;

			return true;

		case 11:
		case 15:
			if ( ( tile != 9 ) && ( tile < 25 || tile > 29 ) && ( tile != 31 ) )
				return true;

			break;

		case 12:
			if ( ( tile >= 12 ) && ( tile <= 22 ) )
				return true;

			break;

		case 13:
			if ( ( tile >= 9 && tile <= 11 ) || ( tile == 31 ) )
				break;

			return true;

		case 17:
			if ( ( tile > 11 ) && ( tile < 25 || tile > 29 ) && ( tile != 31 ) )
				return true;

			break;

		default:
			break;
		} //switch

		// The goal cell blocks every type, so cursors reach the goal only through the adjacency
		// test in updateGoal.
		if ( ( col == goalCol ) && ( row == goalRow ) )
			return true;

		// Type 12 is the check objects use in pushObject and moveObjects, which handle contact
		// between objects themselves. Object cells here are rounded down, unlike the rounded cells
		// in pushObject.
		if ( interactionType != 12 )
		{
			int objectCount = objects.length / 6;
			for ( int i = 0; i < objectCount; ++i )
			{
				int component = objects[ i * 6 + 0 ];
				int objectX = objects[ i * 6 + 1 ];
				int objectY = objects[ i * 6 + 2 ];

				if ( component >= 0 )
				{
					int objectCol = objectX / 17;
					int objectRow = objectY / 13;

					if ( ( col == objectCol ) && ( row == objectRow ) )
						return true;
				} // if
			} // for
		} // if

		// selectTarget checks existing points itself before calling with type 13; every other type
		// is blocked by fixed and marked points, and free pairs hold -1, which matches no cell
		// inside the map.
		if ( interactionType != 13 )
		{
			int pointCount = fixedPoints.length / 2;
			for ( int i = 0; i < pointCount; ++i )
			{
				int pointCol = fixedPoints[ i * 2 + 0 ];
				int pointRow = fixedPoints[ i * 2 + 1 ];

				if ( ( col == pointCol ) && ( row == pointRow ) )
					return true;
			} // for
			pointCount = targetPoints.length / 2;
			for ( int i = 0; i < pointCount; ++i )
			{
				int pointCol = targetPoints[ i * 2 + 0 ];
				int pointRow = targetPoints[ i * 2 + 1 ];

				if ( ( col == pointCol ) && ( row == pointRow ) )
					return true;
			} // for
		} // if

		// Only type 13 is stopped by doors, and only while a door is active; advanceDialog clears
		// that flag when its dialog ends.
		if ( interactionType == 13 )
		{
			int doorCount = doors.length / 3;
			for ( int i = 0; i < doorCount; ++i )
			{
				int doorCol = doors[ i * 3 + 0 ];
				int doorRow = doors[ i * 3 + 1 ];

				if ( ( doors[ i * 3 + 2 ] == 1 ) && ( col == doorCol ) && ( row == doorRow ) )
					return true;
			} // for
		} // if

		// Types 12 and 17 ignore enemies and cursors and return false after the checks above.
		if ( ( interactionType != 17 ) && ( interactionType != 12 ) )
		{
			for ( int i = 0; i < enemies.length; ++i )
			{
				MazeActor[] currentActors = enemies[ i ].getActors();
				for ( int j = 0; j < currentActors.length; ++j )
				{
					int objectCol = currentActors[ j ].getTileX();
					int objectRow = currentActors[ j ].getTileY();
					int enemyType = currentActors[ j ].getKind();

					if ( ( col == objectCol ) && ( row == objectRow ) )
					{
						// A type 10 contact with an actor of any kind but wanderer or chaser
						// spends a token of the active player; the cell reports as blocked either
						// way.
						if ( ( interactionType == 10 ) && ( enemyType != MazeActor.TYPE_WANDERER ) && ( enemyType != MazeActor.TYPE_CHASER ) )
							players[ activePlayer ].tryUseToken();

						return true;
					} // if

					// Cell the actor is moving into
					int moveX = currentActors[ j ].getOffsetX();
					int moveY = currentActors[ j ].getOffsetY();
					// An offset becomes a one-cell step once it passes about half a cell: 10 px
					// across gives sideX 1, 8 px gives 0, and -7 px down gives sideY -1.
					int sideX = moveX / 9;
					int sideY = moveY / 7;

					if ( ( col == objectCol + sideX ) && ( row == objectRow + sideY ) )
					{
						if ( ( interactionType == 10 ) && ( enemyType != MazeActor.TYPE_WANDERER ) && ( enemyType != MazeActor.TYPE_CHASER ) )
							players[ activePlayer ].tryUseToken();

						return true;
					} // if
				} // for j
			} // for i

			// Both cursors block, the active one included. For type 11 the && chain calls
			// tryUseToken, and the message shows only when the token was spent, the hit cursor is
			// not the active one and tokens remain.
			for ( int i = 0; i < 2; ++i )
			{
				int cursorCol = players[ i ].getCol();
				int cursorRow = players[ i ].getRow();

				if ( ( col == cursorCol ) && ( row == cursorRow ) )
				{
					if ( ( interactionType == 11 ) && players[ i ].tryUseToken() && ( i != activePlayer ) && ( GridCursor.getTokens() > 0 ) )
						showMessage( i );

					return true;
				} // if
			} // for
			return false;
		} // if

		return false;
	} // isBlocked()


	/** Add an object into a free entry, growing the array when full */
	public void addObject( int type, int x, int y, int direction, int enemyIndex )
	{
		// A free slot has a type below 0, and the first one found is reused. Slot indices are the
		// refs of type 12 events, so they stay stable while objects exist.
		int objectCount = objects.length / 6;

		boolean added = false;
		for ( int i = 0; i < objectCount; ++i )
			if ( objects[ i * 6 + 0 ] < 0 )
			{
				objects[ i * 6 + 0 ] = type;
				objects[ i * 6 + 1 ] = x;
				objects[ i * 6 + 2 ] = y;
				objects[ i * 6 + 3 ] = direction;
				objects[ i * 6 + 4 ] = enemyIndex;
				// Every new object starts with a 30000 ms timer, which also sets its damage stage;
				// see pushObject.
				objects[ i * 6 + 5 ] = 30000;

				// The event row is the pixel y divided by 13, rounded down.
				queueEvent( 12, i, y / 13 );

				added = true;
				break;
			} // if, for

		// With no free slot the array doubles, the new slots get -1, and the object goes into the
		// first new slot, whose index is the old count. Example: 10 full slots grow to 20 and the
		// object takes slot 10.
		if ( !added )
		{
			objectCount = objects.length / 6;
			int size = objects.length * 2;
			int[] newObjects = new int[ size ];

			for ( int i = 0; i < objects.length; ++i )
			{
				newObjects[ i ] = objects[ i ];
			} // for

			for ( int i = objects.length; i < newObjects.length; newObjects[ i++ ] = -1 );

			objects = newObjects;

			objects[ objectCount * 6 + 0 ] = type;
			objects[ objectCount * 6 + 1 ] = x;
			objects[ objectCount * 6 + 2 ] = y;
			objects[ objectCount * 6 + 3 ] = direction;
			objects[ objectCount * 6 + 4 ] = enemyIndex;
			objects[ objectCount * 6 + 5 ] = 30000;

			queueEvent( 12, objectCount, y / 13 );
		} // if
	} // addObject()


	/** Push the object at the tile coordinates, returns whether an object is there */
	public boolean pushObject( int col, int row, int direction, boolean prepareOnly )
	{
		// Objects are found by rounded cell, (x + 8) / 17 and (y + 6) / 13, the nearest cell to
		// their pixel position. With prepareOnly the method only reports whether an object is
		// there.
		int objectCount = objects.length / 6;
		for ( int i = 0; i < objectCount; ++i )
		{
			int objectType = objects[ i * 6 + 0 ];
			if ( objectType < 0 )
				continue;

			int objectCol = ( objects[ i * 6 + 1 ] + 8 ) / 17;
			int objectRow = ( objects[ i * 6 + 2 ] + 6 ) / 13;

			if ( ( objectCol == col ) && ( objectRow == row ) )
			{
				if ( !prepareOnly )
				{
					boolean blocked = false;
					// Only types 0 and 1 test the next cell; for any other type blocked stays
					// false and the object is set moving below.
					if ( objectType < 2 )
					{
						int newCol = col;
						int newRow = row;

						// Direction 0 is row + 1, 1 is row - 1, 2 is col + 1 and 3 is col - 1, the
						// same mapping moveObjects uses.
						switch ( direction )
						{
						case 0:
							++newRow;
							break;
						case 1:
							--newRow;
							break;
						case 2:
							++newCol;
							break;
						case 3:
							--newCol;
							break;
						default:
							break;
						} // switch

						// Tiles 23, 24 and 32 to 35 refuse entry from certain directions;
						// moveObjects applies the same table to moving objects.
						if ( isBlocked( 12, newCol, newRow ) )
							blocked = true;
						else
							switch ( getTile( newCol, newRow ) )
							{
							case 23:
								if ( ( direction == 3 ) || ( direction == 2 ) )
									blocked = true;
								break;

							case 24:
								if ( ( direction == 1 ) || ( direction == 0 ) )
									blocked = true;
								break;

							case 32:
								if ( ( direction == 2 ) || ( direction == 0 ) )
									blocked = true;
								break;

							case 33:
								if ( ( direction == 3 ) || ( direction == 0 ) )
									blocked = true;
								break;

							case 34:
								if ( ( direction == 2 ) || ( direction == 1 ) )
									blocked = true;
								break;

							case 35:
								if ( ( direction == 3 ) || ( direction == 1 ) )
									blocked = true;
								break;

							default:
								break;
							} //switch
					} // if

					if ( blocked )
					{
						// A refused push costs one timer stage: below 10000 ms the object is
						// removed with its event and its area told, 10000 to 19999 drops to 9999,
						// and 20000 or more drops to 19999. Example: a fresh object at 30000 goes
						// to 19999, then 9999, then is removed on the third refused push.
						int objectTime = objects[ i * 6 + 5 ];
						if ( objectTime < 10000 )
						{
							objects[ i * 6 + 0 ] = -1;
							removeEvent( 12, i );

							int component = objects[ i * 6 + 4 ];
							if ( component >= 0 )
							{
								enemies[ component ].removeQueued();
							} // if
						} // if
						else if ( objectTime < 20000 )
						{
							objects[ i * 6 + 5 ] = 9999;
						} // else
						else
						{
							objects[ i * 6 + 5 ] = 19999;
						} // else
					} // if blocked
					else
					{
						// Type 1 is a moving object; slideObjects advances it 8 px per update in
						// the stored direction.
						objects[ i * 6 + 0 ] = 1;
						objects[ i * 6 + 3 ] = direction;

						// Align to the tile across the direction of movement
						if ( ( direction != 1 ) && ( direction != 0 ) )
							objects[ i * 6 + 2 ] = row * 13;
						else
							objects[ i * 6 + 1 ] = col * 17;
					} // else
				} // if - not just request

				return true;
			} // if
		} // for

		return false;
	} // pushObject()


	/** Triggers a resting object at the given tile, returns whether one was found */
	public boolean triggerAt( int col, int row )
	{
		// Only resting objects (type 0) are matched, by cell rounded down rather than the rounded
		// cell pushObject uses.
		int objectCount = objects.length / 6;

		for ( int objectIndex = 0; objectIndex < objectCount; ++objectIndex )
		{
			int component = objects[ objectIndex * 6 + 0 ];
			int cursorCol = objects[ objectIndex * 6 + 1 ] / 17;
			int cursorRow = objects[ objectIndex * 6 + 2 ] / 13;

			if ( ( component == 0 ) && ( col == cursorCol ) && ( row == cursorRow ) )
			{
				int objectTime = objects[ objectIndex * 6 + 5 ];

				// Same timer stages as a refused push, but a surviving object becomes type 7 (from
				// below 20000) or type 6 (from 20000 on). tickObjects turns 6 into 7 and removes
				// 7, so unless moveObjects changes it first, an object at 25000 becomes 6, then 7,
				// then is removed.
				if ( objectTime < 10000 )
				{
					objects[ objectIndex * 6 + 0 ] = -1;
					removeEvent( 12, objectIndex );

					component = objects[ objectIndex * 6 + 4 ];
					if ( component >= 0 )
					{
						enemies[ component ].removeQueued();
					} // if
				} // if
				else if ( objectTime < 20000 )
				{
					objects[ objectIndex * 6 + 0 ] = 7;
					objects[ objectIndex * 6 + 5 ] = 9999;
				} // if
				else
				{
					objects[ objectIndex * 6 + 0 ] = 6;
					objects[ objectIndex * 6 + 5 ] = 19999;
				} // if

				return true;
			} // if
		} // for

		return false;
	} // triggerAt()


	public void selectTarget( int col, int row )
	{
		// Ignored while the previous selection is still inside its 300 ms in update.
		if ( ( selectedCol > 0 ) || ( pendingCol > 0 ) )
			return;

		// Existing fixed points are selected for removal
		int pointCount = fixedPoints.length / 2;
		for ( int i = 0; i < pointCount; ++i )
		{
			int pointCol = fixedPoints[ i * 2 + 0 ];
			int pointRow = fixedPoints[ i * 2 + 1 ];

			if ( ( pointCol == col ) && ( pointRow == row ) )
			{
				pendingCol = col;
				pendingRow = row;
				// selectedIndex 6 and up refers to fixedPoints, below 6 to targetPoints.
				// removeEvent() and paintTarget() use the same split.
				selectedIndex = 6 + i;
				selectTimer = 0;

				return;
			} // if
		} // for


		// Existing marked points are selected for removal
		pointCount = targetPoints.length / 2;
		for ( int i = 0; i < pointCount; ++i )
		{
			int pointCol = targetPoints[ i * 2 + 0 ];
			int pointRow = targetPoints[ i * 2 + 1 ];

			if ( ( pointCol == col ) && ( pointRow == row ) )
			{
				pendingCol = col;
				pendingRow = row;
				selectedIndex = i;
				selectTimer = 0;

				return;
			} // if
		} // for


		// A new mark needs a cell that type 13 allows: tile 9 to 11 or 31, and no goal, object,
		// active door, actor or cursor there.
		if ( isBlocked( 13, col, row ) )
			return;

		// When all marks are used, the oldest one gets removed
		if ( targetCount == 5 )
		{
			// The sixth pair slot takes the new mark while the oldest, index 0, becomes the
			// pending removal; after 300 ms update removes it and shifts the rest down, leaving
			// five marks again.
			pendingCol = targetPoints[ 0 * 2 + 0 ];
			pendingRow = targetPoints[ 0 * 2 + 1 ];

			selectedIndex = 0;
		} // if

		targetPoints[ targetCount * 2 + 0 ] = col;
		targetPoints[ targetCount * 2 + 1 ] = row;

		// The event ref is the mark's index; update renumbers the refs when marks shift.
		queueEvent( 13, targetCount, row );

		selectedCol = col;
		selectedRow = row;
		selectTimer = 0;

		++targetCount;
	} // selectTarget()


	/** Tracks whether the players stand next to the goal; both there finish the level */
	public void updateGoal( int cursorId, int goalCol, int goalRow )
	{
		// Once finished, further reports are ignored.
		if ( finished )
			return;

		// The parameters shadow the goal fields; only the four orthogonal neighbours of the goal
		// cell pass, not the cell itself or diagonals.
		if ( ( ( ( goalCol == this.goalCol - 1 ) && ( goalRow == this.goalRow ) ) || ( ( goalCol == this.goalCol + 1 ) && ( goalRow == this.goalRow ) ) || ( ( goalCol == this.goalCol ) && ( goalRow == this.goalRow - 1 ) ) || ( ( goalCol == this.goalCol ) && ( goalRow == this.goalRow + 1 ) ) ) )
		{
			// Finishing needs the other player's flag already set, so the same player reporting
			// twice only sets its own flag again. A report from a cell that is not adjacent clears
			// the reporter's flag.
			if ( ( ( cursorId == GridCursor.MODE_THROW ) && ( player1AtGoal ) ) || ( ( cursorId == GridCursor.MODE_MARK ) && ( player0AtGoal ) ) )
			{
				finished = true;
				players[ 0 ].requestRedraw();
				players[ 1 ].requestRedraw();
			} // if both
			else if ( cursorId == GridCursor.MODE_THROW )
			{
				player0AtGoal = true;
			} // if
			else
			{
				player1AtGoal = true;
			} // else
		} // if reached goal
		else
		{
			if ( cursorId == GridCursor.MODE_THROW )
			{
				player0AtGoal = false;
			} // if
			else
			{
				player1AtGoal = false;
			} // else
		} // else
	} // updateGoal()


	/** Show a message to the player. */
	public void showMessage( int cursor )
	{
		// Leaves any dialog state: only the short message shows, and update hides it after 1000
		// ms.
		inDialog = false;

		messageVisible = true;
		messageTime = 0;

		// Cursor 0 selects the blue style and 1 the pink one; any other value keeps the previous
		// style.
		switch ( cursor )
		{
		case 0:
			messageBox.setStyle( MessageBox.STYLE_BLUE );
			break;
		case 1:
			messageBox.setStyle( MessageBox.STYLE_PINK );
			break;
		default:
			break;
		}

		messageBox.showText( GameMIDlet.getExtraString( 1 ), false, false, false );
	} // showMessage()


	public void hideMessage()
	{
		// Clears both dialog and short message, so paintMessage draws nothing and update resumes
		// its full work.
		inDialog = false;
		messageVisible = false;
	} // hideMessage()


	/** Starts the dialog of the active door at the given position. Returns TRUE if found */
	public boolean openDoor( int col, int row )
	{
		// Doors are matched in array order and only while active; -1,-1 matches a door loaded
		// without a map position.
		int size = doors.length / 3;
		for ( int i = 0; i < size; ++i )
		{
			int x = doors[ i * 3 + 0 ];
			int y = doors[ i * 3 + 1 ];
			boolean active = doors[ i * 3 + 2 ] == 1;

			if ( active )
			{
				if ( ( col == x ) && ( row == y ) )
				{
					// Start a dialog
					inDialog = true;
					// dialogTime restarts here and is not reset by later steps, so MIN_READ_TIME
					// only delays keys right after the door opens.
					dialogTime = 0;

					dialogIndex = i;
					dialogStep = 0;

					// The speaker value is used directly as the MessageBox style.
					messageBox.setStyle( doorSequences[ dialogIndex ][ dialogStep * 2 + 0 ] );

					// The flag held in left is true when the sequence has more than one step;
					// advanceDialog and rewindDialog set it while a later step exists.
					boolean left = false;
					final int steps = doorSequences[ dialogIndex ].length / 2;
					if ( steps > 1 )
						left = true;

					messageBox.showText( GameMIDlet.getExtraString( doorSequences[ dialogIndex ][ dialogStep * 2 + 1 ] ), false, left, false );

					return true;
				} // if
			} // if
		} // for

		return false;
	} // openDoor()


	/** Advance the dialog; returns TRUE while text is still being shown */
	public boolean advanceDialog()
	{
		// Returns true without paging until MIN_READ_TIME ms of the dialog have passed.
		if ( inDialog && ( dialogTime < MIN_READ_TIME ) )
			return true;

		// nextPage returning false means the current message has no further page.
		boolean showing = messageBox.nextPage();

		if ( showing == false )
		{
			++dialogStep;

			// Example with three steps: the pages of step 0, then steps 1 and 2 are shown, and the
			// next exhausted page closes the dialog.
			if ( dialogStep >= doorSequences[ dialogIndex ].length / 2 )
			{
				// Door opens: deactivate and dequeue it
				inDialog = false;
				// An inactive door no longer blocks type 13 in isBlocked and cannot be opened
				// again; removing its event stops paintDoor for it.
				doors[ dialogIndex * 3 + 2 ] = 0;
				removeEvent( TILE_PORTAL, dialogIndex );
			} // if
			else
			{
				messageBox.setStyle( doorSequences[ dialogIndex ][ dialogStep * 2 + 0 ] );

				boolean left = false;
				final int steps = doorSequences[ dialogIndex ].length / 2;
				if ( dialogStep < steps - 1 )
					left = true;

				// The second argument is true for every step after the first.
				messageBox.showText( GameMIDlet.getExtraString( doorSequences[ dialogIndex ][ dialogStep * 2 + 1 ] ), true, left, false );

				showing = true;
			} // else
		} // if

		return showing;
	} // advanceDialog()


	public void rewindDialog()
	{
		// Ignore if still busy or at the first message
		if ( !messageBox.prevPage() && ( dialogStep > 0 ) )
		{
			// Steps back only when prevPage reports no earlier page in the current message; the
			// previous message is shown with the last argument true, and the flag held in right is
			// false at step 0.
			dialogStep--;

			messageBox.setStyle( doorSequences[ dialogIndex ][ dialogStep * 2 + 0 ] );
			boolean right = true;
			if ( dialogStep == 0 )
				right = false;

			boolean left = false;
			final int steps = doorSequences[ dialogIndex ].length / 2;
			if ( dialogStep < steps - 1 )
				left = true;

			messageBox.showText( GameMIDlet.getExtraString( doorSequences[ dialogIndex ][ dialogStep * 2 + 1 ] ), right, left, true );
		} // if
	} // rewindDialog()


	public synchronized void onInput( int buttonKey )
	{
		// Keys are ignored during a pan so the pan start and offset stay valid.
		if ( panning )
			return;

		if ( inDialog )
		{
			// In a dialog, keys 0 and 5 page forward, key 1 pages back and all others are ignored;
			// the player does not move.
			if ( ( buttonKey != 5 ) && ( buttonKey != 0 ) )
			{
				if ( buttonKey == 1 )
					rewindDialog();
			} // if
			else
				advanceDialog();

			return;
		} // if

		if ( finished )
			return;

		switch ( buttonKey )
		{
		case 0:
			// Keys 0 and 1 may change the active player's row, so its type 10 event is re-sorted;
			// keys 2 and 3 keep the row and need no re-sort.
			int oldRow = players[ activePlayer ].getRow();
			players[ activePlayer ].tryMove( 0 );

			// Re-sort the event if the row has changed
			int newRow = players[ activePlayer ].getRow();
			if ( newRow != oldRow )
				replaceEvent( 10, activePlayer, newRow );
			break;

		case 1:
			oldRow = players[ activePlayer ].getRow();
			players[ activePlayer ].tryMove( 1 );

			newRow = players[ activePlayer ].getRow();
			if ( newRow != oldRow )
				replaceEvent( 10, activePlayer, newRow );
			break;

		case 2:
			players[ activePlayer ].tryMove( 2 );
			break;

		case 3:
			players[ activePlayer ].tryMove( 3 );
			break;

		case 4:
			players[ activePlayer ].requestRedraw();

			break;

		case 5:
			players[ activePlayer ].glideInDirection();
			break;

		case 6:
			int oldActivePlayer = activePlayer;
			// Pre-increment, then modulo, toggles between 0 and 1: an activePlayer of 1 becomes 2
			// % 2 = 0.
			activePlayer = ++activePlayer % 2;

			// Smooth viewport translation
			players[ activePlayer ].centerViewport();
			panStartX = getViewX();
			panStartY = getViewY();

			// Centering on each cursor in turn measures both views; the view ends at the old
			// player's position, and panDx/panDy point from the new player's view to it. Example:
			// new view x 100 and old view x 300 give panStartX 100 and panDx 200.
			players[ oldActivePlayer ].centerViewport();
			panDx = getViewX() - panStartX;
			panDy = getViewY() - panStartY;
			// 20 steps, which panStep shortens for long pans; the flash highlights the new active
			// player in paintEvents.
			panSteps = 20;
			panning = true;
			flashActive = true;
			flashTime = 0;
			break;

		default:
			break;
		} // switch
	} // onInput()


	/** Insert a new event in the queue, sorted by row and type. */
	public void queueEvent( int type, int ref, int row )
	{
		// Keeps the queue sorted by row, with used entries contiguous from the front and -1 after
		// them. The new entry goes into the first free slot, the first entry with a larger row, or
		// a same-row entry its type must precede; each displaced entry is carried one slot on
		// until a free slot takes it.
		boolean placed = false;

		int size = eventQueue.length / 3;

		for ( int i = 0; i < size; ++i )
		{
			if ( !placed )
			{
				if ( eventQueue[ i * 3 + 0 ] < 0 )
					placed = true;
				else if ( eventQueue[ i * 3 + 2 ] > row )
					placed = true;
				else if ( eventQueue[ i * 3 + 2 ] == row )
				{
					// Order of types within the same row
					switch ( type )
					{
					// Within a row, 13 and 14 go before the first entry, 12 before 11, 10, 16 and
					// 17, 11 before 10, 16 and 17, 10 before 16 and 17, and 16 before 17; 17 and
					// other types go after every same-row entry. Example: a type 12 in row 4 lands
					// before a player event in row 4.
					case 10:
						if ( ( eventQueue[ i * 3 + 0 ] == 16 ) || ( eventQueue[ i * 3 + 0 ] == 17 ) )
							placed = true;
						break;

					case 11:
						if ( ( eventQueue[ i * 3 + 0 ] == 10 ) || ( eventQueue[ i * 3 + 0 ] == 16 ) || ( eventQueue[ i * 3 + 0 ] == 17 ) )
							placed = true;
						break;

					case 12:
						if ( ( eventQueue[ i * 3 + 0 ] == 11 ) || ( eventQueue[ i * 3 + 0 ] == 10 ) || ( eventQueue[ i * 3 + 0 ] == 16 ) || ( eventQueue[ i * 3 + 0 ] == 17 ) )
							placed = true;
						break;

					case 13:
						placed = true;
						break;

					case 14:
						placed = true;
						break;

					case 16:
						if ( eventQueue[ i * 3 + 0 ] == 17 )
							placed = true;
						break;

					default:
						break;
					} // switch
				} // if
			} // if

			if ( placed )
			{
				// Store the event here and carry the previous entry onwards
				int oldType = eventQueue[ i * 3 + 0 ];
				int oldRef = eventQueue[ i * 3 + 1 ];
				int oldRow = eventQueue[ i * 3 + 2 ];

				eventQueue[ i * 3 + 0 ] = type;
				eventQueue[ i * 3 + 1 ] = ref;
				eventQueue[ i * 3 + 2 ] = row;

				type = oldType;
				ref = oldRef;
				row = oldRow;

				// The carry ends once a free entry has been taken over; the growth below keeps the
				// last slot free, so there always is one.
				if ( type < 0 )
					break;
			} // if
		} // for

		// Grow the buffer when the last entry is used
		if ( eventQueue[ eventQueue.length - 3 ] >= 0 )
		{
			// A used last entry after inserting doubles the queue, so the next insertion still
			// finds a free slot. Example: the 20th entry of the initial 20 grows the queue to 40.
			int[] newQueue = new int[ eventQueue.length * 2 ];

			for ( int i = 0; i < eventQueue.length; ++i )
			{
				newQueue[ i ] = eventQueue[ i ];
			} // for
			for ( int i = eventQueue.length; i < newQueue.length; newQueue[ i++ ] = -1 );

			eventQueue = newQueue;
		} // if
	} // queueEvent()


	/** Find an event in the queue and change its ref */
	private void updateEvent( int type, int ref, int newRef )
	{
		// Changes only the first match and leaves it in place, which keeps the order since the row
		// is unchanged.
		int size = eventQueue.length / 3;

		for ( int i = 0; i < size; ++i )
			if ( ( eventQueue[ i * 3 + 0 ] == type ) && ( eventQueue[ i * 3 + 1 ] == ref ) )
			{
				eventQueue[ i * 3 + 1 ] = newRef;

				break;
			} // for if
	} // updateEvent()


	/** Find an event in the queue and remove it */
	public void removeEvent( int type, int ref )
	{
		// From the first match on, each entry takes the next one's values, keeping the queue
		// contiguous; the loop stops after copying a free entry, and the very last slot is set to
		// -1. Nothing changes when no entry matches.
		int size = eventQueue.length / 3;

		boolean removed = false;
		for ( int i = 0; i < size; ++i )
		{
			if ( !removed )
				if ( ( eventQueue[ i * 3 + 0 ] == type ) && ( eventQueue[ i * 3 + 1 ] == ref ) )
					removed = true;

			if ( removed )
			{
				// Shift up and mark the last position as unused
				if ( i + 1 >= eventQueue.length / 3 )
				{
					eventQueue[ i * 3 + 0 ] = -1;
					eventQueue[ i * 3 + 1 ] = -1;
					eventQueue[ i * 3 + 2 ] = -1;
				} // if
				else
				{
					eventQueue[ i * 3 + 0 ] = eventQueue[ ( i + 1 ) * 3 + 0 ];
					eventQueue[ i * 3 + 1 ] = eventQueue[ ( i + 1 ) * 3 + 1 ];
					eventQueue[ i * 3 + 2 ] = eventQueue[ ( i + 1 ) * 3 + 2 ];
				} // else

				if ( eventQueue[ i * 3 + 0 ] < 0 )
					break;
			} // if
		} // for
	} // removeEvent()


	/** Remove an event and queue it again with a new row */
	public void replaceEvent( int type, int ref, int row )
	{
		// Removing first lets queueEvent find the position for the new row; the ref stays the
		// same.
		removeEvent( type, ref );
		queueEvent( type, ref, row );
	}


	/** Clear all data */
	public void clearAll()
	{
		// Arrays keep their current, possibly grown, length; only their contents reset to -1,
		// which queueEvent, addObject and isBlocked read as free.
		for ( int i = 0; i < eventQueue.length; eventQueue[ i++ ] = -1 );

		for ( int i = 0; i < objects.length; objects[ i++ ] = -1 );

		for ( int i = 0; i < fixedPoints.length; fixedPoints[ i++ ] = -1 );

		for ( int i = 0; i < targetPoints.length; targetPoints[ i++ ] = -1 );
		targetCount = 0;

		// Areas release their items before the array is dropped; loadLevel creates new ones.
		if ( enemies != null )
			for ( int i = 0; i < enemies.length; enemies[ i++ ].clearItems() );
		enemies = null;

		doors = null;
		doorSequences = null;
		enemyImages = null;

		// With bufferGraphics null, update and paint return at once until startLevel builds a new
		// buffer.
		tileBuffer = null;
		bufferGraphics = null;
	} // clearAll()


	/** Update all entities at once, not only the player. */
	public synchronized void update( int timeElapsed )
	{
		// Nothing runs before startLevel has built the tile buffer, or after clearAll.
		if ( bufferGraphics == null )
			return;

		// Runs before the dialog check, so the stage music starts after 3000 ms even during a
		// dialog: stages below 10 use track 2, below 20 track 3, all others track 4.
		if ( bonusTimer < 3000 )
		{
			bonusTimer += timeElapsed;

			if ( bonusTimer >= 3000 )
			{
				if ( stage < 10 )
					SoundPlayer.playTrackLooped( 2, -1 );
				else if ( stage < 20 )
					SoundPlayer.playTrackLooped( 3, -1 );
				else
					SoundPlayer.playTrackLooped( 4, -1 );
			}
		} // if

		// While a dialog is open only dialogTime advances; countdown, animation, cursors, enemies
		// and objects all wait.
		if ( inDialog )
		{
			dialogTime += timeElapsed;
			return;
		} // if

		if ( !finished )
		{
			// The countdown stops once finished, so showResults receives the time left at that
			// moment.
			timeLeft -= timeElapsed;
			if ( timeLeft < 0 )
			{
				timeLeft = 0;

				// Clamped to 0 and reported to the game screen with argument 1.
				listener.showGameOverResults( 1 );
			} // if
		} // if playing

		if ( messageVisible )
		{
			messageTime += timeElapsed;
			if ( messageTime >= 1000 )
				messageVisible = false;
		} // if

		animTimer += timeElapsed;
		if ( animTimer >= 150 )
		{
			// Subtracting keeps the remainder, but there is at most one water step per update even
			// when more than 150 ms passed.
			animTimer -= 150;

			animateWater();
		}

		if ( flashActive )
		{
			flashTime += timeElapsed;
			if ( flashTime >= 1000 )
				flashActive = false;
		} // if

		if ( finished )
		{
			finishTimer += timeElapsed;

			// 2500 ms after both players met at the goal, the results are shown with the remaining
			// time and track 5 plays.
			if ( finishTimer >= 2500 )
			{
				players[ 0 ].requestRedraw();
				players[ 1 ].requestRedraw();

				listener.showResults( timeLeft );

				SoundPlayer.playTrack( 5 );
			} // if
		} // if

		if ( player0AtGoal || player1AtGoal || finished )
		{
			blinkTimer += timeElapsed;
			if ( blinkTimer >= 100 )
			{
				blinkTimer -= 100;
				// 8 frames of 100 ms; paintGoal uses the frame for sparkle positions and, once
				// finished, blinkFrame % 4 for the crystal frame.
				blinkFrame = ( blinkFrame + 1 ) % 8;
			} // if
		} // if

		// The timer counts only while a selection is pending; selectTarget resets it to 0.
		if ( ( selectedCol > 0 ) || ( pendingCol > 0 ) )
		{
			selectTimer += timeElapsed;
		} //

		// After 300 ms the new-point highlight ends and the pending removal runs.
		if ( selectTimer >= 300 )
		{
			if ( selectedCol > 0 )
			{
				selectedCol = -1;
				selectedRow = -1;
			}

			// Remove the point selected for removal
			if ( pendingCol > 0 )
			{
				// The event is removed before the shift, while selectedIndex still names the
				// removed point.
				removeEvent( 13, selectedIndex );

				pendingCol = -1;
				pendingRow = -1;

				if ( selectedIndex < 6 )
				{
					// Shift targets
					for ( int i = selectedIndex; i < 5; ++i )
					{
						// Each later mark moves down one pair and its event ref follows. Example:
						// with six marks, removing index 0 moves 1..5 to 0..4, ref 1 becomes 0 and
						// so on; pair 5 is then cleared and targetCount drops to 5.
						targetPoints[ i * 2 + 0 ] = targetPoints[ ( i + 1 ) * 2 + 0 ];
						targetPoints[ i * 2 + 1 ] = targetPoints[ ( i + 1 ) * 2 + 1 ];

						updateEvent( 13, i + 1, i );
					} // for

					targetPoints[ 10 ] = -1;
					targetPoints[ 11 ] = -1;

					--targetCount;
				} // if
				else
				{
					// Fixed points are not shifted, because their refs 6 + index must keep naming
					// the same pair; the pair is set to -1, which matches no cell inside the map.
					fixedPoints[ ( selectedIndex - 6 ) * 2 + 0 ] = -1;
					fixedPoints[ ( selectedIndex - 6 ) * 2 + 1 ] = -1;
				} // else
			} // if
		} // if timing out

		// Both cursors update on every frame, not only the active one.
		players[ 0 ].update( timeElapsed );
		players[ 1 ].update( timeElapsed );

		// Move the view with the active player
		if ( panning )
		{
			panStep();
		} // if
		else
		{
			players[ activePlayer ].centerViewport();
		} // else

		if ( !finished )
			for ( int i = 0; i < enemies.length; enemies[ i++ ].update( timeElapsed ) );
		// Objects keep moving and expiring after the level is finished, while enemy areas stop.
		updateObjects( timeElapsed );
	} // update()


	/** Animate the water tiles in the cached area */
	private void animateWater()
	{
		// animFrame counts 19 down to 0, then wraps to 19.
		--animFrame;
		if ( animFrame < 0 )
			animFrame = 19;

		// Start from top-left
		int col = cacheCol;
		int row = cacheRow;

		// Walks the 12 by 15 cells of the cached window. A cell holding 28 or 29 gets 29 when (col
		// + animFrame + row) % 20 is below 10 and 28 otherwise, giving diagonal bands that shift
		// one cell per step. Example: col 7, row 5 gives 28 at frame 19 (31 % 20 = 11) and 29 at
		// frame 17 (29 % 20 = 9).
		for ( int r = 0; r < 15; ++r, col = cacheCol, ++row )
			for ( int c = 0; c < 12; ++c, ++col )
			{
				int	waterTile;
				if ( ( col + animFrame + row ) % 20 < 10 )
					waterTile = 29;
				else
					waterTile = 28;

				byte tile = getTile( col, row );

				// setTile also redraws the cell into the cached buffer, so the change shows
				// without a full redraw.
				if ( ( tile == 28 ) || ( tile == 29 ) )
					setTile( col, row, ( byte ) waterTile );
			} // for col, row
	} // animateWater()


	/** Advance all objects in the world. */
	private void updateObjects( int timeElapsed )
	{
		// Order matters: timers and state changes come first, then collisions decide which objects
		// stop, and only then do the rest advance.
		tickObjects( timeElapsed );

		moveObjects();

		slideObjects();
	} // updateObjects()


	private void tickObjects( int timeElapsed )
	{
		// State chain per update: 0, 1 and 10 count their timer down and are removed below 0; 6
		// becomes 7 and 8 becomes 9, each with timer 9999; 7 and 9 are removed. Example: an object
		// that stops as type 10 gets 100 ms and disappears once 100 ms of updates have passed.
		int objectCount = objects.length / 6;
		for ( int i = 0; i < objectCount; ++i )
		{
			int objectType = objects[ i * 6 + 0 ];
			switch ( objectType )
			{
			case 0:
			case 1:
			case 10:
				objects[ i * 6 + 5 ] -= timeElapsed;
				if ( objects[ i * 6 + 5 ] < 0 )
				{
					objects[ i * 6 + 0 ] = -1;
					removeEvent( 12, i );

					// An object created from an enemy actor keeps that area's index; removeQueued
					// tells the area the object is gone.
					int component = objects[ i * 6 + 4 ];
					if ( component >= 0 )
					{
						enemies[ component ].removeQueued();
					}
				}
				break;

			case 6:
				objects[ i * 6 + 0 ] = 7;
				objects[ i * 6 + 5 ] = 9999;
				break;

			case 7:
			case 9:
				{
					objects[ i * 6 + 0 ] = -1;
					removeEvent( 12, i );

					int component = objects[ i * 6 + 4 ];
					if ( component >= 0 )
					{
						enemies[ component ].removeQueued();
					}
				}
				break;

			case 8:
				objects[ i * 6 + 0 ] = 9;
				objects[ i * 6 + 5 ] = 9999;
				break;

			default:
				break;
			} // switch
		} // for, objects
	} // tickObjects()


	/** Resolve collisions of moving objects; repeats while objects were stopped or pushed */
	private void moveObjects()
	{
		// moved records that an object stopped or handed its movement on; the whole pass then
		// repeats so objects behind it see the change.
		boolean moved = false;

		for ( int i = 0; i < objects.length / 6; ++i )
		{
			int objectType = objects[ i * 6 + 0 ];

			// Only types 1 to 7 move; 0, 8, 9 and 10 rest.
			if ( ( objectType <= 0 ) || ( objectType >= 8 ) )
				continue;

			// The reference cell is rounded down, but movement in directions 1 and 3 rounds up, so
			// it is always the cell the object is leaving. Example: y 20 moving in direction 0
			// gives row 1 and target row 2; in direction 1 it gives row 2 and target row 1.
			int col = objects[ i * 6 + 1 ] / 17;
			int row = objects[ i * 6 + 2 ] / 13;

			int direction = objects[ i * 6 + 3 ];
			if ( direction == 1 )
				row = ( objects[ i * 6 + 2 ] + 13 - 1 ) / 13;
			else if ( direction == 3 )
				col = ( objects[ i * 6 + 1 ] + 17 - 1 ) / 17;

			int dirCol = 0;
			int dirRow = 0;

			switch ( direction )
			{
			case 0:
				dirRow = 1;
				break;
			case 1:
				dirRow = -1;
				break;
			case 2:
				dirCol = 1;
				break;
			case 3:
				dirCol = -1;
				break;
			default:
				break;
			} // switch

			// Becomes true once something has settled this object for the pass, skipping the later
			// checks.
			boolean enough = false;

			// Collisions with enemy actors
			for ( int e = 0; e < enemies.length; ++e )
			{
				MazeActor[] currentActors = enemies[ e ].getActors();

				// Areas of TYPE_WANDERER turn their actor into an object; for other area types the
				// object only stops.
				int type = enemies[ e ].getType();

				for ( int j = 0; j < currentActors.length; ++j )
				{
					int objectCol = currentActors[ j ].getTileX();
					int objectRow = currentActors[ j ].getTileY();

					int moveX = currentActors[ j ].getOffsetX();
					int moveY = currentActors[ j ].getOffsetY();
					int sideX = moveX / 9;
					int sideY = moveY / 7;
					int actorCol = objectCol + sideX;
					int actorRow = objectRow + sideY;

					// An actor of a wanderer area in the object's cell or the next one is taken
					// off the map and its type 11 event removed; the ref packs area index e in the
					// upper 16 bits and actor index j in the lower ones, the layout paintEvents
					// splits. Example: e 2, j 3 gives 131075.
					if ( ( type == MazeActor.TYPE_WANDERER ) && ( ( ( col + dirCol == actorCol ) && ( row + dirRow == actorRow ) ) || ( ( col == actorCol ) && ( row == actorRow ) ) ) )
					{
						enough = true;
						currentActors[ j ].setPosition( -1, -1 );
						removeEvent( 11, e << 16 | j );

						// The actor turns into an object
						int newType = currentActors[ j ].getHeading();

						// Heading 0 to 3 becomes object type 2 to 5, which paintObject draws as
						// frame 0 to 3 of enemyImages[0].
						switch ( newType )
						{
						case 0:
							newType = 2;
							break;
						case 1:
							newType = 3;
							break;
						case 2:
							newType = 4;
							break;
						case 3:
							newType = 5;
							break;
						default:
							break;
						} // switch

						// The new object starts one cell ahead, moving the same way, and keeps the
						// area index so its removal reaches the area. addObject may grow objects;
						// the loop bound reads the length again, so new slots are visited in this
						// pass.
						addObject( newType, objects[ i * 6 + 1 ] + dirCol * 17, objects[ i * 6 + 2 ] + dirRow * 13, direction, e );

						break;
					} // if

					// Any other contact with an actor's cell stops the object as type 10 with 100
					// ms, snapped to its cell, and the actor drops its target.
					if ( ( col == actorCol ) && ( row == actorRow ) )
					{
						enough = true;
						currentActors[ j ].cancelTarget();
						objects[ i * 6 + 0 ] = 10;
						objects[ i * 6 + 5 ] = 100;
						objects[ i * 6 + 1 ] = col * 17;
						objects[ i * 6 + 2 ] = row * 13;

						break;
					} // if
				} // for j

				if ( enough )
					break;
			} // for

			// Collisions with the players
			if ( !enough )
			{
				// A cursor in the object's cell, counting a move in progress past half a cell,
				// stops the object the same way; tryUseToken is called, and the message shows when
				// it succeeds for the inactive player with tokens left.
				for ( int j = 0; j < 2; ++j )
				{
					int cursorCol = players[ j ].getCol();
					int cursorRow = players[ j ].getRow();

					int moveX = players[ j ].getOffsetX();
					int moveY = players[ j ].getOffsetY();
					int sideX = moveX / 9;
					int sideY = moveY / 7;

					if ( ( col != cursorCol + sideX ) || ( row != cursorRow + sideY ) )
						continue;

					enough = true;
					if ( players[ j ].tryUseToken() && ( j != activePlayer ) && ( GridCursor.getTokens() > 0 ) )
						showMessage( j );

					break;
				} // for

				if ( enough )
				{
					objects[ i * 6 + 0 ] = 10;
					objects[ i * 6 + 5 ] = 100;
					objects[ i * 6 + 1 ] = col * 17;
					objects[ i * 6 + 2 ] = row * 13;
				} // if
			} // if

			// Tile under the object
			if ( !enough )
			{
				// Rounded cell under the object's center.
				int currentCellCol = ( objects[ i * 6 + 1 ] + 8 ) / 17;
				int currentCellRow = ( objects[ i * 6 + 2 ] + 6 ) / 13;
				byte tile = getTile( currentCellCol, currentCellRow );

				// Tiles 0 to 8 stop the object except on the outermost ring of cells; a type 1
				// object also leaves tile 31 there.
				if ( ( tile >= 0 ) && ( tile <= 8 ) )
				{
					// not when going outside
					if ( ( currentCellCol > 0 ) && ( currentCellCol < mapWidth - 1 ) && ( currentCellRow > 0 ) && ( currentCellRow < mapHeight - 1 ) )
					{
						enough = true;

						objects[ i * 6 + 0 ] = 10;
						objects[ i * 6 + 5 ] = 100;
						objects[ i * 6 + 1 ] = currentCellCol * 17;
						objects[ i * 6 + 2 ] = currentCellRow * 13;

						if ( objectType < 2 )
							setTile( currentCellCol, currentCellRow, ( byte ) 31 );
					}
				}
				else if ( tile == 11 )
				{
					// On tile 11 a type 1 object loses a timer stage as in pushObject, becoming
					// type 7 or 6 or being removed; objectType is updated so the stop handling
					// below uses the new type.
					if ( objectType < 2 )
					{
						int	objectTime = objects[ i * 6 + 5 ];

						if ( objectTime < 10000 )
						{
							enough = true;

							objects[ i * 6 + 0 ] = -1;
							removeEvent( 12, i );

							int component = objects[ i * 6 + 4 ];
							if ( component >= 0 )
							{
								enemies[ component ].removeQueued();
							} // if
						} // if
						else if ( objectTime < 20000 )
						{
							objects[ i * 6 + 0 ] = 7;
							objectType = 7;

							objects[ i * 6 + 5 ] = 9999;
						} // if
						else
						{
							objects[ i * 6 + 0 ] = 6;
							objectType = 6;

							objects[ i * 6 + 5 ] = 19999;
						} // else
					} // if
				} // else if
				else if ( tile == 32 )
				{
					// Tiles 32 to 35 turn the object and snap the other axis to the cell: on 32
					// direction 1 becomes 2 and 3 becomes 0, on 33 2 becomes 0 and 1 becomes 3, on
					// 34 0 becomes 2 and 3 becomes 1, on 35 0 becomes 3 and 2 becomes 1.
					if ( direction == 1 )
					{
						objects[ i * 6 + 3 ] = 2;
						objects[ i * 6 + 2 ] = currentCellRow * 13;
					}
					else if ( direction == 3 )
					{
						objects[ i * 6 + 3 ] = 0;
						objects[ i * 6 + 1 ] = currentCellCol * 17;
					}
				} // else if
				else if ( tile == 33 )
				{
					if ( direction == 2 )
					{
						objects[ i * 6 + 3 ] = 0;
						objects[ i * 6 + 1 ] = currentCellCol * 17;
					}
					else if ( direction == 1 )
					{
						objects[ i * 6 + 3 ] = 3;
						objects[ i * 6 + 2 ] = currentCellRow * 13;
					}
				} // else if
				else if ( tile == 34 )
				{
					if ( direction == 0 )
					{
						objects[ i * 6 + 3 ] = 2;
						objects[ i * 6 + 2 ] = currentCellRow * 13;
					}
					else if ( direction == 3 )
					{
						objects[ i * 6 + 3 ] = 1;
						objects[ i * 6 + 1 ] = currentCellCol * 17;
					}
				} // else if
				else if ( tile == 35 )
				{
					if ( direction == 0 )
					{
						objects[ i * 6 + 3 ] = 3;
						objects[ i * 6 + 2 ] = currentCellRow * 13;
					}
					else if ( direction == 2 )
					{
						objects[ i * 6 + 3 ] = 1;
						objects[ i * 6 + 1 ] = currentCellCol * 17;
					}
				} // else if
			} // if !enough

			// Cell and direction are read again because a turn tile may have changed them.
			col = objects[ i * 6 + 1 ] / 17;
			row = objects[ i * 6 + 2 ] / 13;

			direction = objects[ i * 6 + 3 ];
			if ( direction == 1 )
				row = ( objects[ i * 6 + 2 ] + 13 - 1 ) / 13;
			else if ( direction == 3 )
				col = ( objects[ i * 6 + 1 ] + 17 - 1 ) / 17;

			int targetCol = col;
			int targetRow = row;

			switch ( direction )
			{
			case 0:
				++targetRow;
				break;
			case 1:
				--targetRow;
				break;
			case 2:
				++targetCol;
				break;
			case 3:
				--targetCol;
				break;
			default:
				break;
			} // switch

			// Stop before leaving the map
			if ( !enough && ( getTile( targetCol, targetRow ) < 0 ) )
			{
				// A target outside the map stops the object as type 10.
				enough = true;

				objects[ i * 6 + 0 ] = 10;
				objects[ i * 6 + 5 ] = 100;
				objects[ i * 6 + 1 ] = col * 17;
				objects[ i * 6 + 2 ] = row * 13;
			} // if

			if ( !enough )
			{
				if ( isBlocked( 12, targetCol, targetRow ) )
					enough = true;
				else
					switch ( getTile( targetCol, targetRow ) )
					{
					// Same entry table as pushObject: 23 refuses directions 2 and 3, 24 refuses 0
					// and 1, 32 refuses 2 and 0, 33 refuses 3 and 0, 34 refuses 2 and 1, 35
					// refuses 3 and 1.
					case 23:
						if ( ( direction == 3 ) || ( direction == 2 ) )
							enough = true;
						break;

					case 24:
						if ( ( direction == 1 ) || ( direction == 0 ) )
							enough = true;
						break;

					case 32:
						if ( ( direction == 2 ) || ( direction == 0 ) )
							enough = true;
						break;

					case 33:
						if ( ( direction == 3 ) || ( direction == 0 ) )
							enough = true;
						break;

					case 34:
						if ( ( direction == 2 ) || ( direction == 1 ) )
							enough = true;
						break;

					case 35:
						if ( ( direction == 3 ) || ( direction == 1 ) )
							enough = true;
						break;

					default:
						break;
					} // switch

				if ( enough )
				{
					// Stopping depends on type: 1 rests as 0, 2 to 5 become 10 with 100 ms, 6
					// becomes 8 and 7 becomes 9; the ones that set moved cause another pass.
					if ( objectType == 1 )
					{
						objects[ i * 6 + 0 ] = 0;
						moved = true;
						objects[ i * 6 + 1 ] = col * 17;
						objects[ i * 6 + 2 ] = row * 13;
					} // if
					else if ( objectType < 6 )
					{
						objects[ i * 6 + 0 ] = 10;
						objects[ i * 6 + 5 ] = 100;
						objects[ i * 6 + 1 ] = col * 17;
						objects[ i * 6 + 2 ] = row * 13;
					} // else if
					else if ( objectType == 6 )
					{
						objects[ i * 6 + 0 ] = 8;
						moved = true;
						objects[ i * 6 + 1 ] = col * 17;
						objects[ i * 6 + 2 ] = row * 13;
					} // else if
					else
					{
						objects[ i * 6 + 0 ] = 9;
						moved = true;
						objects[ i * 6 + 1 ] = col * 17;
						objects[ i * 6 + 2 ] = row * 13;
					} // else
				} // if
			} // if

			// Collisions with other objects in the target cell
			if ( !enough )
			{
				for ( int j = 0; j < objects.length / 6; ++j )
				{
					int targetObjectType = objects[ j * 6 + 0 ];
					int colTarget = ( objects[ j * 6 + 1 ] + 8 ) / 17;
					int rowTarget = ( objects[ j * 6 + 2 ] + 6 ) / 13;
					int directionTarget = objects[ j * 6 + 3 ];

					byte thisTile = getTile( colTarget, rowTarget );

					// Contact when the target cell holds a resting object of type 0, 8 or 9, or a
					// moving one of type 1 to 7 heading another way and not on a turn tile; the
					// other object's cell is the rounded one.
					if ( ( ( targetObjectType == 0 ) || ( targetObjectType == 8 ) || ( targetObjectType == 9 ) ) && ( targetCol == colTarget ) && ( targetRow == rowTarget )
							|| ( targetObjectType > 0 ) && ( targetObjectType < 8 ) && ( targetCol == colTarget ) && ( targetRow == rowTarget ) && ( directionTarget != direction ) && ( ( thisTile < 32 ) || ( thisTile > 35 ) ) )
					{
						// Objects made from actors (types 2 to 5) just stop as type 10. Others
						// stop and hand their direction to the hit object, which is snapped to the
						// target cell and set moving: 0 or 1 becomes 1, 6 or 8 becomes 6, 7 or 9
						// becomes 7.
						if ( ( objectType > 1 ) && ( objectType < 6 ) )
						{
							objects[ i * 6 + 0 ] = 10;
							objects[ i * 6 + 5 ] = 100;
							objects[ i * 6 + 1 ] = col * 17;
							objects[ i * 6 + 2 ] = row * 13;
						} // if
						else
						{
							// Stop this object and pass the movement on to the other one
							moved = true;
							objects[ i * 6 + 1 ] = col * 17;
							objects[ i * 6 + 2 ] = row * 13;
							objects[ j * 6 + 1 ] = targetCol * 17;
							objects[ j * 6 + 2 ] = targetRow * 13;
							objects[ j * 6 + 3 ] = direction;

							if ( objectType == 1 )
								objects[ i * 6 + 0 ] = 0;
							else if ( objectType == 6 )
								objects[ i * 6 + 0 ] = 8;
							else if ( objectType == 7 )
								objects[ i * 6 + 0 ] = 9;

							if ( ( targetObjectType == 0 ) || ( targetObjectType == 1 ) )
								objects[ j * 6 + 0 ] = 1;
							else if ( ( targetObjectType == 6 ) || ( targetObjectType == 8 ) )
								objects[ j * 6 + 0 ] = 6;
							else if ( ( targetObjectType == 7 ) || ( targetObjectType == 9 ) )
								objects[ j * 6 + 0 ] = 7;
						} // else
					} // if
				} // for
			} // if
		} // for

		// Each repeat starts again from slot 0 with the updated states.
		if ( moved )
			moveObjects();
	} // moveObjects()


	/** Make moving objects advance. */
	private void slideObjects()
	{
		int objectCount = objects.length / 6;

		for ( int i = 0; i < objectCount; ++i )
		{
			// Moving objects advance a fixed 8 px per update, independent of timeElapsed.
			int otype = objects[ i * 6 + 0 ];
			int	direction = objects[ i * 6 + 3 ];
			if ( ( otype <= 0 ) || ( otype >= 8 ) )
				continue;

			// Vertical moves re-sort the type 12 event when the row rounded down changes. Example:
			// y 20 moving in direction 0 becomes 28, row 1 becomes 2 and the event moves to row 2.
			int	currentCellRow = objects[ i * 6 + 2 ] / 13;

			switch ( direction )
			{
			case 0:
				objects[ i * 6 + 2 ] += 8;

				{
					int lastCounterpartRow = objects[ i * 6 + 2 ] / 13;
					if ( currentCellRow != lastCounterpartRow )
						replaceEvent( 12, i, lastCounterpartRow );
				}
				break;
			case 1:
				objects[ i * 6 + 2 ] -= 8;

				{
					int lastCounterpartRow = objects[ i * 6 + 2 ] / 13;
					if ( currentCellRow != lastCounterpartRow )
						replaceEvent( 12, i, lastCounterpartRow );
				}
				break;
			case 2:
				objects[ i * 6 + 1 ] += 8;
				break;
			case 3:
				objects[ i * 6 + 1 ] -= 8;
				break;
			default:
				break;
			} // switch
		} // for
	} // slideObjects()

	/** Pan the view from the previous player towards the active one */
	private void panStep()
	{
		// 16.16 fixed point for offset * panSteps / 20. Example: panDx 200 gives x 200 at 20
		// steps, 100 at 10 and 0 at 0, so the view goes from the old player's position to the new
		// one.
		int x = ( panDx << 16 ) / 20 * panSteps >> 16;
		int y = ( panDy << 16 ) / 20 * panSteps >> 16;

		setView( panStartX + x, panStartY + y );

		// Short distances pan faster
		int vx = Math.abs( panDx );
		int vy = Math.abs( panDy );

		// Pans under 100 px across and 120 px down take 10 updates at 2 steps each. Longer ones
		// drop from 20 to 7 after the first step and then lose 1 per update, while paint covers
		// the screen white at 5 to 7 steps. Example: panDx 300 shows the full offset first, then
		// 105 px at 7 steps.
		if ( ( vx < 100 ) && ( vy < 120 ) )
			panSteps -= 2;
		else
		{
			--panSteps;
			if ( panSteps > 7 )
				panSteps = 7;
		} // else

		if ( panSteps <= 0 )
			panning = false;
	} // panStep()


	public synchronized void paint( Graphics g )
	{
		// Nothing is drawn until startLevel has built the buffer.
		if ( bufferGraphics == null )
			return;

		// panSteps stays at 0 after a pan, so the white fill appears only during long pans; the
		// game area is 176 by 182 px.
		if ( ( panSteps >= 5 ) && ( panSteps <= 7 ) )
		{
			int vx = Math.abs( panDx );
			int vy = Math.abs( panDy );

			// Long jumps flash the screen white
			if ( ( vx >= 100 ) || ( vy >= 120 ) )
			{
				g.setColor( 255, 255, 255 );
				g.setClip( 0, 0, 176, 182 );
				g.fillRect( 0, 0, 176, 182 );

				return;
			} // if
		} // if

		// Sprites are drawn over the map; messages come from the separate paintMessage call.
		paintMap( g, 0, 0, 176, 182 );
		paintEvents( g );
	} // paint()


	/** Messages are painted last */
	public synchronized void paintMessage( Graphics g )
	{
		// Shows either a door dialog or the short message from showMessage.
		if ( inDialog || messageVisible )
			messageBox.paint( g );
	} // paintMessage()


	/** Paint the map through the cached background, updating only the changed tiles */
	private void paintMap( Graphics g, int gameX, int gameY, int cols,
			int rows )
	{
		// The buffer is a wrap-around window of 12 by 15 cells: map cell (c, r) sits at buffer
		// position (c % 12 * 17, r % 15 * 13). cacheCol and cacheRow name the top-left cell drawn
		// last time.
		int prevPackageCol = cacheCol;
		int prevPackageRow = cacheRow;
		int currentPackageCol = viewX / 17;
		int currentPackageRow = viewY / 13;

		// Pixel offset within the tile
		int tileCol = viewX % 17;
		int tileRow = viewY % 13;

		int dx = currentPackageCol - prevPackageCol;
		int dy = currentPackageRow - prevPackageRow;

		// If the top-left cell moved by at most one cell on each axis, only the column and row
		// that entered the window are drawn, over the cells that left it: column 11 of the window
		// when moving right, column 0 when moving left, and likewise rows 14 and 0.
		if ( ( prevPackageCol != -1 ) && ( dx <= 1 ) && ( dx >= -1 ) && ( dy <= 1 ) && ( dy >= -1 ) )
		{
			if ( ( dx != 0 ) || ( dy != 0 ) )
			{
				Graphics gg = bufferGraphics;
				int startRow = -1;
				int startCol = -1;

				// Column or row that came into view
				if ( currentPackageCol < prevPackageCol )
					startCol = 0;
				else if ( currentPackageCol > prevPackageCol )
					startCol = 11;

				if ( currentPackageRow < prevPackageRow )
					startRow = 0;
				else if ( currentPackageRow > prevPackageRow )
					startRow = 14;

				if ( startCol != -1 )
				{
					// The modulo keeps the column inside the map. wrapCount counts the rows left
					// in the map; after the last one the index wraps to row 0 through mapPos %
					// mapWidth, keeping it inside tiles.
					int mapCol = ( currentPackageCol + startCol ) % mapWidth;
					int pixelX = viewX - tileCol + startCol * 17;
					int pixelY = viewY - tileRow;
					int bufferX = pixelX % tileBuffer[ 0 ].getWidth();
					int bufferY = pixelY % tileBuffer[ 0 ].getHeight();
					int mapPos = mapCol + currentPackageRow * mapWidth;
					int wrapCount = 15;
					if ( currentPackageRow + wrapCount > mapHeight )
						wrapCount = mapHeight - currentPackageRow;

					for ( int i = 0; i < 15; ++i )
					{
						byte tile = tiles[ mapPos ];
						gg.drawImage( tileImages[ tile ], bufferX, bufferY, Graphics.LEFT | Graphics.TOP );
						mapPos += mapWidth;
						bufferY += 13;
						if ( bufferY >= tileBuffer[ 0 ].getHeight() )
							bufferY = 0;
						if ( i == wrapCount - 1 )
							mapPos %= mapWidth;
					} // for
				} // if

				if ( startRow != -1 )
				{
					int mapRow = ( currentPackageRow + startRow ) % mapHeight;
					int pixelX = viewX - tileCol;
					int pixelY = viewY - tileRow + startRow * 13;
					int bufferX = pixelX % tileBuffer[ 0 ].getWidth();
					int bufferY = pixelY % tileBuffer[ 0 ].getHeight();
					int mapPos = currentPackageCol + mapRow * mapWidth;
					// Same for a new row: after the last column in the map the index steps back
					// one row length, which wraps to the start of the same row.
					int wrapCount = 12;
					if ( currentPackageCol + wrapCount > mapWidth )
						wrapCount = mapWidth - currentPackageCol;

					for ( int i = 0; i < 12; ++i )
					{
						byte tile = tiles[ mapPos ];
						gg.drawImage( tileImages[ tile ], bufferX, bufferY, Graphics.LEFT | Graphics.TOP );
						mapPos++;
						bufferX += 17;
						if ( bufferX >= tileBuffer[ 0 ].getWidth() )
							bufferX = 0;
						if ( i == wrapCount - 1 )
							mapPos -= mapWidth;
					} // for
				} // if
			} // if
		} // if
		else
		{
			// Cached image no longer valid: fill completely
			Graphics gg = bufferGraphics;
			// Full redraw in up to four blocks, split where the window wraps. Example: top-left
			// column 14 gives packageX 2, so columns 14 to 23 go to buffer x 34 onwards and
			// columns 24 and 25 wrap to x 0.
			int cachedX = viewX - tileCol;
			int cachedY = viewY - tileRow;

			int viewportXOff = cachedX % tileBuffer[ 0 ].getWidth();
			int viewportYOff = cachedY % tileBuffer[ 0 ].getHeight();

			int packageX = currentPackageCol % 12;
			int packageY = currentPackageRow % 15;
			int packageColCount = 12 - packageX;
			int packageRowCount = 15 - packageY;

			// Top-left
			paintTiles( gg, viewportXOff, viewportYOff, currentPackageCol, currentPackageRow, packageColCount, packageRowCount );

			// Bottom-left
			paintTiles( gg, viewportXOff, viewportYOff - packageY * 13, currentPackageCol, currentPackageRow + packageRowCount, packageColCount, packageY );

			// Top-right
			paintTiles( gg, viewportXOff - packageX * 17, viewportYOff, currentPackageCol + packageColCount, currentPackageRow, packageX, packageRowCount );

			// Bottom-right
			paintTiles( gg, viewportXOff - packageX * 17, viewportYOff - packageY * 13, currentPackageCol + packageColCount, currentPackageRow + packageRowCount, packageX, packageY );
		} // else

		// Recorded after drawing so the next call can compare positions.
		cacheCol = currentPackageCol;
		cacheRow = currentPackageRow;

		// Four copies, shifted by the buffer width and height, cover the screen across the wrap.
		// Example: viewX 250 gives tileCol 12 and buffer offset 34, so the copies start at x -46
		// and 158, together spanning the 176 px width.
		int originX = viewX - tileCol;
		int originY = viewY - tileRow;
		int mapOffCol = originX % tileBuffer[ 0 ].getWidth();
		int mapOffRow = originY % tileBuffer[ 0 ].getHeight();

		// The cached image wraps around, so it is drawn four times
		g.drawImage( tileBuffer[ 0 ], gameX - tileCol - mapOffCol, gameY - tileRow - mapOffRow, Graphics.LEFT | Graphics.TOP );
		g.drawImage( tileBuffer[ 0 ], gameX - tileCol - mapOffCol, gameY - tileRow - mapOffRow + tileBuffer[ 0 ].getHeight(), Graphics.LEFT | Graphics.TOP );

		g.drawImage( tileBuffer[ 0 ], gameX - tileCol - mapOffCol + tileBuffer[ 0 ].getWidth(), gameY - tileRow - mapOffRow, Graphics.LEFT | Graphics.TOP );
		g.drawImage( tileBuffer[ 0 ], gameX - tileCol - mapOffCol + tileBuffer[ 0 ].getWidth(), gameY - tileRow - mapOffRow + tileBuffer[ 0 ].getHeight(), Graphics.LEFT | Graphics.TOP );
	} // paintMap()


	/** Paint a block of map tiles at the given position */
	private void paintTiles( Graphics g, int startX, int startY, int packageX, int packageY, int packageWidth, int packageHeight )
	{
		// A block reaching past the map edge is trimmed by one cell on that axis.
		if ( packageX + packageWidth > mapWidth )
			--packageWidth;

		if ( packageY + packageHeight > mapHeight )
			--packageHeight;

		int mapY = startY;
		int mapPos = packageX + packageY * mapWidth;

		// Draws row by row at 17 by 13 px per cell, reading tiles from cell packageX, packageY
		// onwards.
		for ( int row = 0; row < packageHeight; mapY += 13, ++row, mapPos += mapWidth )
		{
			int mapX = startX;
			for ( int i = mapPos, col = 0; col < packageWidth; mapX += 17, ++col, ++i )
			{
				byte tile = tiles[ i ];
				g.drawImage( tileImages[ tile ], mapX, mapY, Graphics.LEFT | Graphics.TOP );
			}//col
		} // row
	} // paintTiles()


	/** Paint the queued events of the visible rows in order */
	private void paintEvents( Graphics g )
	{
		// The loop stops at the first free entry, relying on queueEvent and removeEvent keeping
		// used entries at the front.
		for ( int i = 0; ( i < eventQueue.length / 3 ) && ( eventQueue[ i * 3 + 0 ] >= 0 ); ++i )
		{
			int	event = eventQueue[ i * 3 + 0 ];
			int ref = eventQueue[ i * 3 + 1 ];
			int row = eventQueue[ i * 3 + 2 ];
			int scrollX = getViewX();
			int scrollY = getViewY();

			// Rows from the top visible row through 15 rows below it are drawn. Example: viewY 130
			// draws rows 10 to 25.
			if ( ( row >= scrollY / 13 ) && ( row <= scrollY / 13 + 14 + 1 ) )
			{
				switch ( event )
				{
					case 10:
					{
						// End sequence: the overlay appears over player 0 after 1500 ms and over
						// player 1 after 2000 ms; each player stops being drawn 100 ms later and
						// the overlay 200 ms after it appeared.
						if ( ( finishTimer > 1700 && ref == 0 ) || ( finishTimer > 2200 && ref == 1 ) )
							break;

						// Highlight of the newly activated player
						if ( flashActive && ( ref == activePlayer ) && ( ( flashTime <= 500 ) || ( flashTime >= 800 ) ) )
						{
							// The highlight shows during the first 500 ms and from 800 ms until
							// the flash ends, leaving a 300 ms gap.
							int x = players[ ref ].getCol() * 17 + players[ ref ].getOffsetX() - scrollX - 2;
							int y = players[ ref ].getRow() * 13 + players[ ref ].getOffsetY() - scrollY + 0;
							setClip( g, x, y, 20, 16 );
							g.drawImage( iconImage, x - 9, y, Graphics.LEFT | Graphics.TOP );
						} // if

						if ( !finished || ( finishTimer < 1600 && ref == 0 ) || ( finishTimer < 2100 && ref == 1 ) )
							players[ ref ].paint( g );

						if ( finished && ( ( finishTimer > 1500 && ref == 0 ) || ( finishTimer > 2000 && ref == 1 ) ) )
						{
							int x = players[ ref ].getCol() * 17 + players[ ref ].getOffsetX() - scrollX;
							int y = players[ ref ].getRow() * 13 + players[ ref ].getOffsetY() - scrollY;
							int x2 = x - 4;
							int y2 = y - 16;
							setClip( g, x2, y2, 25, 25 );
							g.drawImage( overlayImage, x2 - 25, y2, Graphics.LEFT | Graphics.TOP );
							x++;
							y -= 11;
							setClip( g, x, y, 15, 15 );
							g.drawImage( overlayImage, x - 50, y, Graphics.LEFT | Graphics.TOP );
						} // if
						break;
					} // case

					case 11:
						// The ref splits into area index (upper 16 bits) and actor index (lower
						// 16), as packed in moveObjects.
						enemies[ ref >> 16 ].paintItem( g, ref & 0xffff );
						break;

					case 12:
						paintObject( g, ref );
						break;

					case 13:
						paintTarget( g, ref );
						break;

					case 14:
						paintDoor( g, ref );
						break;

					case 16:
						paintGoal( g );
						break;

					case 17:
						players[ 0 ].paintArrow( g );
						break;

					default:
						break;
				} // switch
			} // if
		} // for
	} // paintEvents()


	/** Paint the goal and its state markers */
	private void paintGoal( Graphics g )
	{
		// The goal is no longer drawn once 1200 ms have passed after finishing.
		if ( finishTimer > 1200 )
			return;

		int x = goalCol * 17 + 0;
		int y = goalRow * 13 - 11;

		int	mapInvertedX = x - viewX;
		int mapInvertedY = y - viewY;

		if ( ( mapInvertedX > -17 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -21 ) && ( mapInvertedY < 182 ) )
		{
			setClip( g, mapInvertedX, mapInvertedY, 17, 21 );

			// Crystal frames are 17 px wide: frame 1 while only player 1 is at the goal, frame 2
			// while player 0 is, and once finished frames 1 and 2 alternate every 200 ms
			// (blinkFrame % 4 below 2 gives frame 1).
			if ( finished )
			{
				if ( blinkFrame % 4 < 2 )
					mapInvertedX -= 17;
				else
					mapInvertedX -= 34;
			} // if
			else if ( player0AtGoal )
				mapInvertedX -= 34;
			else if ( player1AtGoal )
				mapInvertedX -= 17;

			g.drawImage( crystalImage, mapInvertedX, mapInvertedY, Graphics.LEFT | Graphics.TOP );
		} // if

		if ( player0AtGoal || player1AtGoal || finished )
		{
			mapInvertedX = goalCol * 17 - viewX;
			mapInvertedY = goalRow * 13 - viewY;

			if ( finished )
			{
				// Once finished, the overlay blinks on even blinkFrames until 1000 ms and stays
				// after that, joined by a second sprite from 1000 ms.
				if ( ( blinkFrame % 2 == 0 ) || ( finishTimer > 1000 ) )
				{
					int x2 = mapInvertedX - 4;
					int y2 = mapInvertedY - 13;
					setClip( g, x2, y2, 25, 25 );
					g.drawImage( overlayImage, x2 - 25, y2, Graphics.LEFT | Graphics.TOP );
				} // if

				if ( finishTimer > 1000 )
				{
					mapInvertedX++;
					mapInvertedY -= 8;
					setClip( g, mapInvertedX, mapInvertedY, 15, 15 );
					g.drawImage( overlayImage, mapInvertedX - 50, mapInvertedY, Graphics.LEFT | Graphics.TOP );
				} // if
			} // if finished
			else
			{
				// Sparkle position per blinkFrame; frames 1, 3 and 6 draw nothing.
				switch ( blinkFrame )
				{
				case 0:
					mapInvertedX += 3;
					mapInvertedY -= 4;
					break;

				case 1:
					return;

				case 2:
					mapInvertedX -= 5;
					mapInvertedY -= 9;
					break;

				case 3:
					return;

				case 4:
					mapInvertedX -= 3;
					mapInvertedY -= 7;
					break;

				case 5:
					mapInvertedX++;
					mapInvertedY -= 13;
					break;

				case 6:
					return;

				case 7:
					mapInvertedX--;
					mapInvertedY -= 12;
					break;

				default:
					break;
				} // switch

				if ( ( mapInvertedX > -15 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -15 ) && ( mapInvertedY < 182 ) )
				{
					setClip( g, mapInvertedX, mapInvertedY, 15, 15 );
					g.drawImage( overlayImage, mapInvertedX - 50, mapInvertedY, Graphics.LEFT | Graphics.TOP );
				} // if
			} // else
		} // if
	} // paintGoal()


	/** Paint an object */
	private void paintObject( Graphics g, int handle )
	{
		int component = objects[ handle * 6 + 0 ];

		// Free slots are skipped, so an entry left for a removed object draws nothing.
		if ( component < 0 )
			return;

		int mapInvertedX = objects[ handle * 6 + 1 ];
		int mapInvertedY = objects[ handle * 6 + 2 ];

		mapInvertedX = mapInvertedX - viewX;
		mapInvertedY = mapInvertedY - viewY;

		// Type 10 draws a 25 by 25 frame of overlayImage; types 2 to 5 draw a 15 by 16 frame of
		// enemyImages[0], one 16 px row per type; all other types draw a frame of iconImage chosen
		// by the timer.
		if ( component == 10 )
		{
			mapInvertedX = mapInvertedX - 4;
			mapInvertedY = mapInvertedY - 6;

			if ( ( mapInvertedX > -25 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -25 ) && ( mapInvertedY < 182 ) )
			{
				setClip( g, mapInvertedX, mapInvertedY, 25, 25 );
				g.drawImage( overlayImage, mapInvertedX - 25, mapInvertedY, Graphics.LEFT | Graphics.TOP );
			} // if
		} // if
		else if ( ( component >= 2 ) && ( component <= 5 ) )
		{
			mapInvertedX = mapInvertedX + 1;
			mapInvertedY = mapInvertedY - 4;

			int frame = 0;
			switch ( component )
			{
			case 2:
				frame = 0;
				break;

			case 3:
				frame = 1;
				break;

			case 4:
				frame = 2;
				break;

			case 5:
				frame = 3;
				break;

			default:
				break;
			} // switch

			if ( ( mapInvertedX > -15 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -16 ) && ( mapInvertedY < 182 ) )
			{
				setClip( g, mapInvertedX, mapInvertedY, 15, 16 );
				mapInvertedX -= 15;
				g.drawImage( enemyImages[ 0 ], mapInvertedX, mapInvertedY - frame * 16, Graphics.LEFT | Graphics.TOP );
			} // if
		} // if
		else
		{
			int timeLeft = objects[ handle * 6 + 5 ];
			int damageFrame;

			// The damage frame follows the timer stages: 20000 ms and above gives frame 0, 10000
			// to 19999 frame 1, below 10000 frame 2. Example: 15000 ms selects frame 1, drawn 74
			// px to the left.
			if ( timeLeft < 10000 )
				damageFrame = 2;
			else if ( timeLeft < 20000 )
				damageFrame = 1;
			else
				damageFrame = 0;

			mapInvertedX = mapInvertedX + 1;
			mapInvertedY = mapInvertedY - 4;
			if ( ( mapInvertedX > -15 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -16 ) && ( mapInvertedY < 182 ) )
			{
				setClip( g, mapInvertedX, mapInvertedY, 15, 16 );
				g.drawImage( iconImage, mapInvertedX - damageFrame * 15 - 59, mapInvertedY, Graphics.LEFT | Graphics.TOP );
			} // if
		} // else

		// Types 6 to 9 get an extra 15 by 15 overlay frame on top.
		if ( ( component < 6 ) || ( component > 9 ) )
			return;

		mapInvertedX = objects[ handle * 6 + 1 ];
		mapInvertedY = objects[ handle * 6 + 2 ];

		mapInvertedX = mapInvertedX - viewX;
		mapInvertedY = mapInvertedY - viewY;

		mapInvertedX = mapInvertedX + 1;
		mapInvertedY = mapInvertedY - 3;

		if ( ( mapInvertedX > -15 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -15 ) && ( mapInvertedY < 182 ) )
		{
			setClip( g, mapInvertedX, mapInvertedY, 15, 15 );
			g.drawImage( overlayImage, mapInvertedX - 50, mapInvertedY, Graphics.LEFT | Graphics.TOP );
		} // if
	} // paintObject()


	/** Paint a target point; indexes from 6 on are fixed points */
	private void paintTarget( Graphics g, int i )
	{
		int col, row;

		// Refs below 6 index targetPoints; others index fixedPoints after subtracting 6.
		if ( i < 6 )
		{
			col = targetPoints[ i * 2 + 0 ];
			row = targetPoints[ i * 2 + 1 ];
		} // if
		else
		{
			i -= 6;
			col = fixedPoints[ i * 2 + 0 ];
			row = fixedPoints[ i * 2 + 1 ];
		} // else

		boolean highlighted = false;

		// Highlight the point just selected
		if ( ( ( col == selectedCol ) && ( row == selectedRow ) ) || ( ( col == pendingCol ) && ( row == pendingRow ) ) )
			highlighted = true;

		int	mapInvertedX = col * 17 + 1;
		int mapInvertedY = row * 13 - 5;

		mapInvertedX = mapInvertedX - viewX;
		mapInvertedY = mapInvertedY - viewY;

		if ( ( mapInvertedX > -15 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -17 ) && ( mapInvertedY < 182 ) )
		{
			setClip( g, mapInvertedX, mapInvertedY, 15, 17 );
			// A highlighted point uses the frame 29 px into iconImage, others the frame 15 px
			// further on.
			if ( !highlighted )
				mapInvertedX = mapInvertedX - 15;
			g.drawImage( iconImage, mapInvertedX - 29, mapInvertedY, Graphics.LEFT | Graphics.TOP );
		} // if
	} // paintTarget()


	/** Paint a door, bobbing with the water animation */
	private void paintDoor( Graphics g, int handle )
	{
		int	x = doors[ handle * 3 + 0 ] * 17 + 3;
		int y = doors[ handle * 3 + 1 ] * 13 - 13;

		int mapInvertedX = x - viewX;
		int mapInvertedY = y - viewY;
		int	bobOffset;
		// Uses the same (col + animFrame + row) % 20 test as animateWater, so the door rises 2 px
		// in step with the tile bands at its cell.
		if ( ( doors[ handle * 3 + 0 ] + animFrame + doors[ handle * 3 + 1 ] ) % 20 < 10 )
			bobOffset = 0;
		else
			bobOffset = 2;
		mapInvertedY = mapInvertedY - bobOffset;

		if ( ( mapInvertedX > -11 ) && ( mapInvertedX < 176 ) && ( mapInvertedY > -18 ) && ( mapInvertedY < 182 ) )
		{
			setClip( g, mapInvertedX, mapInvertedY, 11, 18 );
			g.drawImage( overlayImage, mapInvertedX - 65, mapInvertedY, Graphics.LEFT | Graphics.TOP );
		} // if
	} // paintDoor()


	/** Set the clipping area, limited to the left and bottom of the game area. */
	private void setClip( Graphics g, int x0, int y0, int x1, int y1 )
	{
		// A rectangle starting left of the screen is narrowed by the part outside, and the height
		// is cut at the 182 px bottom of the game area; the top and right edges are not trimmed.
		if ( x0 < 0 )
		{
			x1 += x0;
			x0 = 0;
		} // if

		if ( y0 + y1 > 182 )
			y1 = 182 - y0;

		g.setClip( x0, y0, x1, y1 );
	} // setClip()
} // GameLevel
